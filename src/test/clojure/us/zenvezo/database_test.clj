;; Checks us.zenvezo.database against the TEST database: the once fixture connects, and the each
;; fixture empties both tables before every test so that counts start at zero. Tests seed rows with
;; add-series or score-create and read them back, while calls turns a for-all helper's callbacks
;; into sorted argument vectors.
(ns us.zenvezo.database-test
  (:require [clojure.test :refer :all]
            [environ.core :as e]
            [korma.core :as kc]
            [us.zenvezo.database :refer :all]))

(use-fixtures :once (fn [t] (connect (connection-params "TEST")) (t)))
(use-fixtures :each (fn [t] (kc/delete analytics_time_series) (kc/delete correlation) (t)))

(defn- add-series [] ; user 1: tag 10 twice, 11 and 12; user 2: tag 12
  (doseq [[u t] [[1 10] [1 10] [1 11] [1 12] [2 12]]]
    (series-create u t 1.5 (sql-time 2026 1 2) "x")))

(deftest connection-params-test
  (is (= ["tlb" "tlb_test" "tlb_dev"] (map (comp :db connection-params) ["PRODUCTION" "TEST" "DEVELOPMENT"])))
  (with-redefs [e/env {:db-name "n" :db-user "u" :db-pass "p"}]
    (is (= {:db "n" :user "u" :password "p"} (connection-params "OTHER") (connection-params nil)))))

(deftest connect-keeps-first-pool-test
  (let [pool db]
    ;; A second connect to a database that does not exist must leave db as it was, and the insert
    ;; and count that follow show that the first pool still works.
    (connect {:db "no_such_db"})
    (is (identical? pool db))
    (series-create 1 10 1.0 (sql-now) "x")
    (is (= 1 (series-count)))))

(deftest list-ids-test
  (add-series)
  (is (= [1 2] (sort (list-user-ids))))
  (is (= [[10 11 12] [12]] (map (comp sort list-tag-ids) [1 2]))))

(defn- calls [for-all & args]
  (let [seen (atom [])]
    (apply for-all (fn [& xs] (swap! seen conj (vec xs))) args)
    (sort @seen)))

(deftest for-all-test
  (add-series)
  (let [pairs (for [a [10 11 12] b [10 11 12]] [a b])]
    (is (= [[1] [2]] (calls for-all-users)))
    (is (= pairs (calls for-all-tag-pairs 1)))
    ;; User 2 has only tag 12, so its one pair is 12 with itself, and user 1's two tag 10 rows give
    ;; no extra pairs.
    (is (= (concat (map #(cons 1 %) pairs) [[2 12 12]]) (calls for-all-users-and-tag-pairs)))
    (is (= [[1 10] [1 11] [1 12] [2 12]] (calls for-all-users-and-tags)))))

(deftest series-test
  (add-series)
  (is (= [{:user_id 1 :tag_id 11 :amount 1.5 :date (sql-time 2026 1 2) :description "x"}]
         (series-list 1 11)))
  ;; There are five rows in all, four for user 1 and two for user 1 with tag 10, and each count
  ;; must equal the length of the matching list.
  (is (= [5 4 2] (map count [(series-list) (series-list 1) (series-list 1 10)])
         [(series-count) (series-count 1) (series-count 1 10)]))
  (series-delete 1 10)
  (series-delete 9 9)
  (is (= [0 3] [(series-count 1 10) (series-count)])))

(deftest score-find-and-count-test
  (doseq [[u t2] [[1 11] [2 11] [1 12]]] (score-create u 10 t2 0.5 3 "a" "b"))
  (is (= [3 2 1] [(score-count) (score-count 1) (score-count 1 10 12)]))
  (is (= [[1 12 0.5 3]] (map (juxt :user_id :series2id :mipss_value :overlapn) (score-find 1 10 12 "a" "b"))))
  ;; Swapping the two type strings finds nothing, so they are part of what identifies a score.
  (is (empty? (score-find 1 10 12 "b" "a")))
  (is (= [1] (map :user_id (score-find 1 10 11 "a" "b")))))

(deftest score-update-or-create-test
  (score-update-or-create 1 10 11 0.5 3 "a" "b")
  (score-update-or-create 1 10 11 0.9 4 "a" "b")
  ;; The same user and tags with the types swapped make a separate score and leave the a/b score
  ;; with its values of 0.9 and 4.
  (score-update-or-create 1 10 11 0.7 5 "b" "a")
  (is (= [[0.7 5]] (map (juxt :mipss_value :overlapn) (score-find 1 10 11 "b" "a"))))
  (is (= [[0.9 4]] (map (juxt :mipss_value :overlapn) (score-find 1 10 11 "a" "b")))))

(deftest sql-time-test
  (is (= (java.sql.Timestamp/from (java.time.Instant/parse "2026-01-02T03:04:00Z")) (sql-time 2026 1 2 3 4)))
  (is (> 5000 (Math/abs (- (System/currentTimeMillis) (.getTime (sql-now)))))))
