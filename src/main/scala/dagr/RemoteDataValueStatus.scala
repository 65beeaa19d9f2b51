package dagr

/** Handed in by the caller, who alone knows what is stored. */
trait RemoteDataValueStatus {
  /** True when a value is already stored under the key `<person code>/<field name>`. */
  def hasValue(key: String): Boolean
}
