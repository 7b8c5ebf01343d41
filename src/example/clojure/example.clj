;; The library's start: stores rows "user-id tag-id amount yyyy-mm-dd description" read from
;; standard input, lists them and scores every tag pair. The optional argument names the environment.
(require '[us.zenvezo.database :refer :all] '[clojure.string :as str])

(connect (connection-params (first *command-line-args*)))

(doseq [line (line-seq (java.io.BufferedReader. *in*)) :when (seq (str/trim line))]
  (let [[user tag amount date description] (str/split (str/trim line) #"\s+" 5)]
    (series-create (parse-long user) (parse-long tag) (parse-double amount)
                   (apply sql-time (map parse-long (str/split date #"-"))) description)))

(println "users" (list-user-ids))
(for-all-users #(println "user" % "tags" (list-tag-ids %)))
(for-all-users-and-tags #(println "user" %1 "tag" %2 "rows" (series-count %1 %2)))

(defn amounts-by-date [user-id tag-id]
  (into {} (map (juxt :date :amount)) (series-list user-id tag-id)))

;; The score is the sum, over the dates both series have, of the product of their amounts.
(for-all-users-and-tag-pairs
  (fn [user-id tag1-id tag2-id]
    (let [a (amounts-by-date user-id tag1-id)
          b (amounts-by-date user-id tag2-id)
          dates (filter b (keys a))]
      (score-update-or-create user-id tag1-id tag2-id (reduce + 0.0 (map #(* (a %) (b %)) dates))
                              (count dates) "tag" "tag"))))

(println "scores" (score-count))
(for-all-users #(println "user" % "scores" (score-count %)))
(println "score of user 1, tags 10 and 11" (score-find 1 10 11 "tag" "tag"))
