package dagr

/** One stored value: the key is `<person code or parent id>/<field name>`, the value its JSON. */
case class Record(key: String, json: String)
