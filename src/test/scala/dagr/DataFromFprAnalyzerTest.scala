/*
 * Tests for DataFromFprAnalyzer.analyzePersonInfoMessage, each building an XML response from small
 * string helpers, stubbing RemoteDataValueStatus with a fixed set of stored keys, and comparing
 * the returned records and requests. Records are compared as sets where several codes are
 * involved, and as sequences where order matters. Requests are (request code, person code) pairs,
 * with codes taken from DataFromFprAnalyzer.fieldToIndex.
 */
package dagr

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class DataFromFprAnalyzerTest {

  /**
   * Reports a key as stored only if it is in storedKeys; the default empty set means nothing is
   * stored, so no clearing record is expected.
   */
  private def analyze(pks: Set[String], message: String, storedKeys: Set[String] = Set.empty) =
    DataFromFprAnalyzer.analyzePersonInfoMessage(pks, message, new RemoteDataValueStatus {
      def hasValue(key: String): Boolean = storedKeys.contains(key)
    })

  /** Wraps items in the response root that a dataset name gives, under the plain list scheme. */
  private def response(dataset: String, items: String, item: String = "", rest: String = "") = {
    // The list element is named after the item if one is given, so DeathUnborn with item
    // DeathEntry gives DeathEntryList. The rest text goes after the list inside the root, and the
    // xsi namespace on the root lets items use xsi:nil.
    val name = if (item.isEmpty) dataset else item
    s"""<GetPersons${dataset}AsinhrDAGRResponseStructure xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
       |<${name}List>$items</${name}List>$rest</GetPersons${dataset}AsinhrDAGRResponseStructure>""".stripMargin
  }

  /**
   * Expected stored form: the value wrapped in an object beside the person code, e.g. row("A",
   * "PersonsName", "null") gives key A/PersonsName and JSON {"PersonCode":"A","PersonsName":null}.
   */
  private def row(key: String, field: String, json: String) =
    Record(s"$key/$field", s"""{"PersonCode":"$key","$field":$json}""")

  private def code(requested: String, personCode: String, validFrom: String) =
    s"<Code><RequestedPersonCode>$requested</RequestedPersonCode><PersonCode>$personCode</PersonCode><ValidFrom>$validFrom</ValidFrom></Code>"

  private def actualCode(personCode: String, actual: String) =
    s"<ActualCode><PersonCode>$personCode</PersonCode><ActualPersonCode>$actual</ActualPersonCode></ActualCode>"

  private def codeJson(personCode: String, validFrom: String) = s"""{"PersonCode":"$personCode","ValidFrom":"$validFrom"}"""

  /**
   * Indexes 1 to 29, PersonsCode through PdbNationalResistance (see
   * fieldToIndexesFollowListOrder), so 29 fields.
   */
  private val nullableFields = DataFromFprAnalyzer.fieldToIndex.collect { case (field, i) if i >= 1 && i <= 29 => field }.toSeq

  @Test def codeHistoryRequestsOtherEventsOnlyForSoundActualCodes(): Unit = {
    val message = response("Code", code("A", "A", "2001-01-01") + code("B", "B", "2001-01-01") + code("B", "B", "2010-01-01"),
      rest = s"<ActualCodeList>${actualCode("A", "A")}${actualCode("B", "B")}</ActualCodeList>")
    val (records, requests) = analyze(Set("A", "B"), message)
    assertEquals(Set(
      row("A", "PersonsCode", s"[${codeJson("A", "2001-01-01")}]"),
      row("B", "PersonsCode", s"[${codeJson("B", "2010-01-01")}, ${codeJson("B", "2001-01-01")}]"),
      row("A", "ActualPersonCode", "\"A\""),
      row("B", "ActualPersonCode", "\"B\"")
    ), records.toSet)
    // Expects 28 requests, codes 2 to 29, all for A, and none for B, whose history holds two
    // entries.
    assertEquals((2 to 29).map(_ -> "A"), requests)
  }

  @Test def replacedCodesAreClearedAndTheirReplacementExplored(): Unit = {
    val message = response("Code", code("N", "N", "2010-01-01") + code("N", "O", "1990-01-01"),
      rest = s"<ActualCodeList>${actualCode("R", "N")}</ActualCodeList>")
    val (records, requests) = analyze(Set("N", "R"), message)
    // O appears in N's history and R maps to N, so each gets ActualPersonCode "N" and all 29
    // nullable fields cleared: 60 records, plus N's history newest first.
    val cleared = Seq("O", "R").flatMap(old => row(old, "ActualPersonCode", "\"N\"") +: nullableFields.map(row(old, _, "null")))
    assertEquals(cleared.toSet + row("N", "PersonsCode", s"[${codeJson("N", "2010-01-01")}, ${codeJson("O", "1990-01-01")}]"), records.toSet)
    // Code 1 is the PersonsCode request, so only N's history is asked for again.
    assertEquals(Seq(1 -> "N"), requests)
  }

  @Test def datasetByRequestedCodeKeepsOrderAndTypesValues(): Unit = {
    val name = "<Name><Surname>Ozola</Surname><RequestedPersonCode>A</RequestedPersonCode><Id>7</Id><CountryId>42</CountryId>" +
      """<MiddleName xsi:nil="true"/><IsActual>TRUE</IsActual><IssuedBy>true</IssuedBy></Name>"""
    val (records, requests) = analyze(Set("A"), response("Name", name))
    // Expects source order kept and RequestedPersonCode dropped. Id becomes a number and IsActual
    // TRUE becomes a boolean, while CountryId and IssuedBy stay strings and xsi:nil gives null.
    assertEquals(Seq(row("A", "PersonsName",
      """{"Surname":"Ozola","Id":7,"CountryId":"42","MiddleName":null,"IsActual":true,"IssuedBy":"true"}""")), records)
    assertEquals(Seq.empty, requests)
  }

  @Test def datasetByPersonCodeAndPdbDatasetKeepTheirNames(): Unit = {
    val status = "<PersonsStatusFPRAsinhrDAGRList><PersonsStatusFPRAsinhrDAGR><PersonCode>A</PersonCode><Status>1</Status>" +
      "</PersonsStatusFPRAsinhrDAGR></PersonsStatusFPRAsinhrDAGRList>"
    // The root here does not follow the response helper's pattern, and PersonCode stays inside the
    // stored JSON.
    val (statusRecords, _) = analyze(Set("A"), s"<GetPersonsStatusFPRAsinhrDAGRResponseStructure>$status</GetPersonsStatusFPRAsinhrDAGRResponseStructure>")
    assertEquals(Seq(row("A", "PersonsStatusFPR", """{"PersonCode":"A","Status":"1"}""")), statusRecords)
    val certificate = "<PdbActualNationalResistanceCertificateList><PdbActualNationalResistanceCertificate><PersonCode>A</PersonCode>" +
      "</PdbActualNationalResistanceCertificate></PdbActualNationalResistanceCertificateList>"
    // Expects the item PdbActualNationalResistanceCertificate to be stored under the field
    // PdbNationalResistance.
    val (pdbRecords, _) = analyze(Set("A"), s"<GetPdbNationalResistanceAsinhrDAGRResponseStructure>$certificate</GetPdbNationalResistanceAsinhrDAGRResponseStructure>")
    assertEquals(Seq(row("A", "PdbNationalResistance", """{"PersonCode":"A"}""")), pdbRecords)
  }

  @Test def listDatasetHoldsOneArrayPerCodeNewestFirst(): Unit = {
    def document(pk: String, validFrom: String) =
      s"<Document><RequestedPersonCode>$pk</RequestedPersonCode><ValidFrom>$validFrom</ValidFrom></Document>"
    // Expects the items to be grouped by requested code into arrays ordered by ValidFrom
    // descending, with A's two items split by B's.
    val message = response("Document", document("A", "2001-01-01") + document("B", "2005-01-01") + document("A", "2015-01-01"))
    val (records, _) = analyze(Set("A", "B"), message)
    assertEquals(Set(
      row("A", "PersonsDocument", """[{"ValidFrom":"2015-01-01"}, {"ValidFrom":"2001-01-01"}]"""),
      row("B", "PersonsDocument", """[{"ValidFrom":"2005-01-01"}]""")
    ), records.toSet)
  }

  @Test def certifyingDocumentsAreKeyedByTheirParentId(): Unit = {
    def doc(item: String, parent: String, id: String) = s"<$item><$parent>$id</$parent><DocumentTypeId>3</DocumentTypeId></$item>"
    val gender = "<GetGenderCertifyingDocumentAsinhrResponseStructure><GenderCertifyingDocumentList>" +
      doc("GenderCertifyingDocument", "PersonEventId", "5") + doc("GenderCertifyingDocument", "PersonEventId", "5") +
      "</GenderCertifyingDocumentList></GetGenderCertifyingDocumentAsinhrResponseStructure>"
    // 9 is stored but has no row, so it is cleared. The two identical items for 5 are both kept.
    val (genderRecords, genderRequests) = analyze(Set("5", "9"), gender, Set("9/GenderCertifyingDocuments"))
    val genderDoc = """{"PersonEventId":5,"DocumentTypeId":3}"""
    assertEquals(Set(Record("5/GenderCertifyingDocuments", s"[$genderDoc, $genderDoc]"), row("9", "GenderCertifyingDocuments", "null")),
      genderRecords.toSet)
    assertEquals(Seq.empty, genderRequests)
    // No person codes are requested, yet the items are still keyed by their TrusteeshipId or
    // GuardianshipId, under LegalCapacityLimitation and PersonsGuardian.
    val (limitations, _) = analyze(Set.empty, response("LegalCapacityLimitation", doc("LegalCapacityLimitation", "TrusteeshipId", "6")))
    assertEquals(Seq(Record("6/LegalCapacityLimitation", """[{"TrusteeshipId":6,"DocumentTypeId":3}]""")), limitations)
    val (guardians, _) = analyze(Set.empty, response("Guardian", doc("Guardian", "GuardianshipId", "8")))
    assertEquals(Seq(Record("8/PersonsGuardian", """[{"GuardianshipId":8,"DocumentTypeId":3}]""")), guardians)
  }

  @Test def inactiveCodeIsClearedAndItsHistoryRequested(): Unit = {
    // Only the first error text is expected to act: C's dataset is cleared without being stored
    // and its history requested, while D yields nothing.
    val errors = "<PersonCodeErrorList><PersonCodeError><PersonCode>C</PersonCode><ErrorText>Personas kods nav aktīvs</ErrorText></PersonCodeError>" +
      "<PersonCodeError><PersonCode>D</PersonCode><ErrorText>Cita kļūda</ErrorText></PersonCodeError></PersonCodeErrorList>"
    val (records, requests) = analyze(Set("C", "D"), response("Name", "", rest = errors))
    assertEquals(Seq(row("C", "PersonsName", "null")), records)
    assertEquals(Seq(1 -> "C"), requests)
  }

  @Test def requestedCodeWithNoRowClearsOnlyAStoredValue(): Unit = {
    val death = "<DeathEntry><RequestedPersonCode>A</RequestedPersonCode><Date>2020-01-01</Date></DeathEntry>"
    // A has a row, B has a stored value but no row and is cleared, and C has neither, so it yields
    // no record.
    val (records, _) = analyze(Set("A", "B", "C"), response("DeathUnborn", death, item = "DeathEntry"), Set("A/PersonsDeathEntry", "B/PersonsDeathEntry"))
    assertEquals(Set(row("A", "PersonsDeathEntry", """{"Date":"2020-01-01"}"""), row("B", "PersonsDeathEntry", "null")), records.toSet)
  }

  @Test def nonRegisteredPersonYieldsNothing(): Unit = {
    val person = "<NonRegisteredPerson><NonRegisteredPersonId>4</NonRegisteredPersonId></NonRegisteredPerson>"
    assertEquals((Seq.empty, Seq.empty), analyze(Set("4"), response("NonRegisteredPerson", person)))
  }

  @Test def malformedMessagesAreRejected(): Unit = {
    // Expects a RuntimeException for an unknown root or dataset, a SAXParseException for any
    // DOCTYPE, a NumberFormatException for a non-numeric Id and an IllegalArgumentException for a
    // boolean other than TRUE.
    assertThrows(classOf[RuntimeException], () => analyze(Set("A"), "<Unexpected/>"))
    assertThrows(classOf[RuntimeException], () => analyze(Set("A"), response("Unknown", "")))
    assertThrows(classOf[org.xml.sax.SAXParseException], () =>
      analyze(Set("A"), """<!DOCTYPE x [<!ENTITY e "v">]><GetPersonsNameAsinhrDAGRResponseStructure/>"""))
    assertThrows(classOf[NumberFormatException], () => analyze(Set("A"), response("Name", "<Name><Id>x</Id></Name>")))
    assertThrows(classOf[IllegalArgumentException], () => analyze(Set("A"), response("Name", "<Name><IsActual>yes</IsActual></Name>")))
  }

  @Test def fieldIndexesFollowListOrder(): Unit = {
    val index = DataFromFprAnalyzer.fieldToIndex
    // Expects ActualPersonCode at index 0 and PersonsCode at 1, which the PMLP request codes
    // depend on.
    assertEquals(Seq(0, 1, 29, 30), Seq("ActualPersonCode", "PersonsCode", "PdbNationalResistance", "BirthCertifyingDocuments").map(index))
  }
}
