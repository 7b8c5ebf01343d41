;; Wraps MySQL access through Korma for two tables: time-series rows keyed by user and tag, and
;; correlation scores between pairs of series. connect must run before any query, since every query
;; uses the default connection it installs. The for-all helpers first list distinct user ids, then
;; tag ids per user, and pass each combination to a caller-supplied function for side effects.
;; Score writes go through score-update-or-create, which counts matching rows to choose between
;; update and insert.
(ns us.zenvezo.database
  (:require [clj-time.coerce :as c]
            [clj-time.core :as t]
            [korma.db :as kd]
            [korma.core :as kc]
            [environ.core :as e]))

(declare db)

(defn connect
  ([] (connect nil))
  ([params]
    ;; The spec is rebuilt on every call, but the pool is not: a later call with different params
    ;; still installs the pool built on the first call.
    (let [spec (kd/mysql params)]
      ; the db pool is created only once
      (defonce db (kd/create-db spec))
      (kd/default-connection db)
    )
  )
)

(defn connection-params
  [environment]

  ;; The three named environments get fixed credentials and database names; any other value,
  ;; including nil, reads the name, user and password from environment variables.
  (condp = environment
    "PRODUCTION" {
      :user "app_user"
      :password "DB_PASSWORD_PLACEHOLDER"
      :db "tlb"
    }    
    "TEST" {
      :user "app_user"
      :password "DB_PASSWORD_PLACEHOLDER"
      :db "tlb_test"
    }
    "DEVELOPMENT" {
      :user "app_user"
      :password "DB_PASSWORD_PLACEHOLDER"
      :db "tlb_dev"
    }
    {
      :db (e/env :db-name)
      :user (e/env :db-user)
      :password (e/env :db-pass)
    }
  )
)

(kc/defentity analytics_time_series)
(kc/defentity correlation)

(defn list-tag-ids
  [user-id]
  ;; The DISTINCT modifier makes each tag id appear once, so the pair helpers do not repeat
  ;; combinations.
  (let [query (kc/modifier
                (kc/fields
                  (kc/select* analytics_time_series) :tag_id)
                "DISTINCT")]

    (let [query (kc/where query {:user_id user-id})]
      (map :tag_id (kc/exec query)))))

(defn list-user-ids
  []
  (let [query (kc/modifier
                (kc/fields
                  (kc/select* analytics_time_series) :user_id)
                "DISTINCT")]

      (map :user_id (kc/exec query))))

(defn for-all-users
  [f]
  (doseq [u (list-user-ids)]
    (f u)
  )
)

(defn for-all-tag-pairs
  [f user-id]
  ;; The inner list is queried again for each outer tag, and the pairs include both orders and
  ;; self-pairs: three tags give nine calls to f and four queries.
  (doseq [t1 (list-tag-ids user-id)]
    (doseq [t2 (list-tag-ids user-id)]
      (f t1 t2)
    )
  )
)

(defn for-all-users-and-tag-pairs
  [f]
  (doseq [uid (list-user-ids)]
    (doseq [t1 (list-tag-ids uid)]
      ;; Per user this issues one tag query for the outer loop plus one for each outer tag.
      (doseq [t2 (list-tag-ids uid)]
        (f uid t1 t2)
      )
    )
  )
)

(defn for-all-users-and-tags
  [f]
  (doseq [uid (list-user-ids)]
    (doseq [tid (list-tag-ids uid)]
      (f uid tid)
    )
  )
)

(defn series-create
  [user-id tag-id amount date description]
  (let [query (kc/values
                (kc/insert* analytics_time_series) {
                  :user_id user-id
                  :tag_id tag-id
                  :amount amount
                  :date date
                  :description description
                }
              )
  ]
    (kc/exec query)
  )
)

(defn series-delete
  [user-id tag-id]
  ;; Removes every row for the user and tag; no rows matching is not an error.
  (kc/delete analytics_time_series
    (kc/where { :user_id user-id :tag_id tag-id })
  )
)

;; Arity picks the filter: none, user only, or user and tag.
(defn series-list
  ([]
    (kc/exec (kc/select* analytics_time_series))
  )
  ([user-id]
    (kc/exec
      (kc/where
        (kc/select* analytics_time_series)
        { :user_id user-id }
      )
    )
  )
  ([user-id tag-id]
    (kc/exec
      (kc/where
        (kc/select* analytics_time_series)
        { :user_id user-id :tag_id tag-id }
      )
    )
  )
)

(defn series-count
  [& args]

  ;; Counts by fetching all matching rows and counting them in memory, taking the same zero, one or
  ;; two arguments as series-list.
  (count (apply series-list args))
)

; scores

(defn score-find
  [user-id tag1-id tag2-id tag1-type tag2-type]
  (kc/exec
    (kc/where
      (kc/select* correlation)
      { :user_id user-id :series1id tag1-id :series2id tag2-id :series1type tag1-type :series2type tag2-type }
    )
  )
)

(defn score-count
  ([]
    ;; The count(*) column is aliased to :count so the first row's :count holds the total.
    (let [query (kc/fields
                      (kc/select* correlation) ["count(*)" :count])
          rows (kc/exec query)]
      (:count (first rows))))
  ([user-id]
    (let [query (kc/fields
                      (kc/select* correlation) ["count(*)" :count])
          query (kc/where query {:user_id user-id})
          rows (kc/exec query)]
      (:count (first rows))))
  ([user-id tag1-id tag2-id]
    (let [query (kc/fields
                      (kc/select* correlation) ["count(*)" :count])
          query (kc/where query {:user_id user-id :series1id tag1-id :series2id tag2-id})
          rows (kc/exec query)]
      (:count (first rows)))))

(defn sql-time [& args]
  ;; Arguments go to clj-time's date-time (year first, then month, day and so on), which builds a
  ;; UTC instant.
  (c/to-sql-time (apply t/date-time args)))

(defn sql-now []
  (c/to-sql-time (t/now)))

(defn score-create
  [user-id tag1-id tag2-id score overlap-n tag1-type tag2-type]
  (let [query (kc/values
                (kc/insert* correlation) {
                :user_id user-id
                :series1id tag1-id
                :series2id tag2-id
                :mipss_value score
                :overlapn overlap-n
                :series1type tag1-type
                :series2type tag2-type
                :created (sql-now)
                :updated (sql-now)
                }
              )
  ]
    (kc/exec query)
  )
)

(defn score-update
  [user-id tag1-id tag2-id score overlap-n tag1-type tag2-type]
  (let [query (kc/set-fields
                (kc/update* correlation) 
                {
                :mipss_value score
                :overlapn overlap-n
                :updated (sql-now)
                }
              )
  ]
    (let [query (kc/where
                query
                {
                :user_id user-id :series1id tag1-id :series1type tag1-type :series2id tag2-id :series2type tag2-type
                }
              )]
    (kc/exec query))
  )
)

(defn score-update-or-create
  [user-id tag1-id tag2-id score overlap-n tag1-type tag2-type]
  ;; Any count above zero updates the matching rows; zero inserts a new one, so a count of two
  ;; updates both rows.
  (let [ct (count (score-find user-id tag1-id tag2-id tag1-type tag2-type))]
    (if (> ct 0)
      (score-update user-id tag1-id tag2-id score overlap-n tag1-type tag2-type)
      (score-create user-id tag1-id tag2-id score overlap-n tag1-type tag2-type)
    )
  )
)
