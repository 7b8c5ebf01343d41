;; Stand-in for Korma's korma.db, which no reachable registry serves: own code written from how
;; us.zenvezo.database calls it.
(ns korma.db)

(defonce _default (atom nil))

(defn mysql [{:keys [host port db user password]}]
  {:subprotocol "mysql"
   :subname (str "//" (or host "localhost") ":" (or port 3306) "/" db)
   :user user
   :password password})

(defn create-db [spec] {:pool spec}) ; the held spec stands in for a pool

(defn default-connection [db] (reset! _default db))
