package dagr

/** Request codes follow DataFromFprAnalyzer.fieldToIndex, so a code tells which field it asks for. */
object PMLP {
  /** Asks for a person's code history, stored as PersonsCode. */
  val PersonCodeEventRequestCode: Int = DataFromFprAnalyzer.fieldToIndex("PersonsCode")

  /** Asks for every other person dataset, PersonsName to PdbNationalResistance. */
  val PersonOtherEventsRequestCodes: Seq[Int] =
    DataFromFprAnalyzer.fieldToIndex("PersonsName") to DataFromFprAnalyzer.fieldToIndex("PdbNationalResistance")
}
