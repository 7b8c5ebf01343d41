;; Stand-in for Korma's korma.core, which no reachable registry serves: own code written from how
;; us.zenvezo.database calls it. exec writes a query map's SQL with every value as a ? parameter and
;; runs it through clojure.java.jdbc on korma.db's default connection.
(ns korma.core
  (:require [clojure.java.jdbc :as jdbc]
            [clojure.string :as str]
            [korma.db :as db]))

;; Takes only a name, unlike Korma's defentity, which also takes a body of forms such as table and
;; pk, so here the table is always the entity's name.
(defmacro defentity [entity]
  `(def ~entity {:table ~(name entity)}))

(defn- query* [type entity] {:type type :table (:table entity) :fields [] :modifiers []})
(defn select* [entity] (query* :select entity))
(defn insert* [entity] (query* :insert entity))
(defn update* [entity] (query* :update entity))
(defn delete* [entity] (query* :delete entity))

(defn fields [query & fs] (update query :fields into fs))
(defn modifier [query & ms] (update query :modifiers into ms))
;; Only equality is supported, because each key becomes `col` = ? joined by AND, unlike Korma,
;; which also accepts predicate vectors such as [> 5].
(defn where [query m] (update query :where merge m))
(defn values [query m] (assoc query :values m))
(defn set-fields [query m] (update query :set-fields merge m))

(defn- column [k] (str "`" (name k) "`"))

(defn- field [f] ; a keyword, or a ["raw sql" :alias] pair
  (if (vector? f) (str (first f) " AS " (column (second f))) (column f)))

(defn- pairs [m separator]
  (str/join separator (for [k (keys m)] (str (column k) " = ?"))))

(defn- sql [{:keys [type table fields modifiers where values set-fields]}]
  (let [table (column table)
        where-sql (when (seq where) (str " WHERE " (pairs where " AND ")))]
    (case type
      :select (cons (str "SELECT " (str/join (map #(str % " ") modifiers))
                         (if (seq fields) (str/join ", " (map field fields)) "*")
                         " FROM " table where-sql)
                    (vals where))
      :insert (cons (str "INSERT INTO " table " (" (str/join ", " (map column (keys values)))
                         ") VALUES (" (str/join ", " (repeat (count values) "?")) ")")
                    (vals values))
      :update (cons (str "UPDATE " table " SET " (pairs set-fields ", ") where-sql)
                    (concat (vals set-fields) (vals where)))
      :delete (cons (str "DELETE FROM " table where-sql) (vals where)))))

(defn exec
  "A select gives its rows as maps keyed by lower-case column keywords; any other statement, the
  number of rows it touched."
  [query]
  (let [spec (:pool @db/_default)
        statement (vec (sql query))]
    (if (= :select (:type query))
      (jdbc/query spec statement)
      (first (jdbc/execute! spec statement)))))

(defmacro delete [entity & body]
  `(exec (-> (delete* ~entity) ~@body)))
