;; Stand-in for environ's environ.core, which no reachable registry serves: own code written from
;; how us.zenvezo.database calls it. System properties win over environment variables.
(ns environ.core
  (:require [clojure.string :as str]))

(defonce env
  (into {} (for [m [(System/getenv) (System/getProperties)] [k v] m]
             [(keyword (str/replace (str/lower-case k) #"[_.]" "-")) v])))
