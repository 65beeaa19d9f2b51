/*
 * Turns one asynchronous person-info XML response into key/value records and a list of follow-up
 * requests. The root element name selects the dataset, and the dataset decides which children are
 * read, how they are keyed and whether they are grouped into JSON arrays. Each child element
 * becomes a flat JSON object through nodeToJsonString. analyzePersonInfoMessage then wraps those
 * values into records keyed "code/field". It adds null records for inactive codes, and for
 * requested codes that got no data but still have a stored value.
 */
package dagr

import scala.collection.immutable.VectorMap
import scala.xml.Node

import io.bullet.borer.Encoder

import org.slf4j.LoggerFactory

object DataFromFprAnalyzer {

  private val logger = LoggerFactory.getLogger("dagr.fpr")

  /**
   * Person-level fields that an inactive person code gets as explicit nulls, one record per field,
   * so none of its old values stay behind.
   */
  private val nullableFields = Seq(
    "PersonsCode",
    "PersonsName",
    "PersonsBirth",
    "PersonsCitizenship",
    "PersonsDocument",
    "PersonsPoliticallyRepressedStatus",
    "PersonsResidence",
    "PersonsResistanceMemberStatus",
    "PersonsStatusFPR",
    "PersonsDeath",
    "PersonsCustodyRights",
    "PersonsMaritalStatus",
    "PersonsParents",
    "PersonsChild",
    "PersonsMarriage",
    "PersonsWW2MemberStatus",
    "PersonsCivilStatusCertificate",
    "PersonsBirthRegister",
    "PersonsDeathEntry",
    "PersonsPartnership",
    "PersonsGuardianship",
    "PersonsGender",
    "PersonsSurnameAtBirth",
    "PersonsTrusteeship",
    "PersonsTrustee",
    "PersonsPersonStatus",
    "PdbPoliticallyRepresented",
    "PdbSecondWorldWarStatusCard",
    "PdbNationalResistance",
  )

  /**
   * Fields whose records are keyed by a parent id rather than a person code, and whose value is
   * stored as the raw JSON array with no PersonCode wrapper.
   */
  private val grandchildrenFields = Seq(
    "BirthCertifyingDocuments",
    "CustodyRightsCertifyingDocuments",
    "DeathCertifyingDocuments",
    "GenderCertifyingDocuments",
    "GuardianshipCertifyingDocuments",
    "LegalCapacityLimitation",
    "MarriageCertifyingDocuments",
    "ParentCertifyingDocuments",
    "PartnershipCertifyingDocuments",
    "PersonsGuardian",
    "TrusteeCertifyingDocuments",
    "TrusteeshipCertifyingDocuments",
  )

  /**
   * Index of each field name in a fixed order. "ActualPersonCode" is 0, the 29 nullable fields
   * take 1 to 29, and the 12 grandchildren fields take 30 to 41, so "BirthCertifyingDocuments"
   * maps to 30.
   */
  val fieldToIndex = (Seq("ActualPersonCode") ++ nullableFields ++ grandchildrenFields).zipWithIndex.toMap

  /**
   * Child labels whose text nodeToJsonString parses as a Long. An Id label not listed here stays a
   * JSON string.
   */
  private def numericFields = Set(
    "DocumentTypeId",
    "GuardianshipId",
    "Id",
    "NonRegisteredPersonId",
    "PersonEventId",
    "PersonTrusteeshipPrimaryEventId",
    "PersonTrusteeshipSecondaryEventId",
    "RelatedPersonNonRegisteredPersonId",
    "RelativePersonNonRegisteredPersonId",
    "TrusteeshipId"
  )

  /**
   * Takes the dataset name from the root label. For "GetPersonsBirthAsinhrDAGRResponseStructure"
   * the group is "Birth", and for "GetPdbNationalResistanceAsinhrResponseStructure" it is
   * "PdbNationalResistance".
   */
  private val ResponseElementNamePattern = """Get(?:Persons)?(\w+)Asinhr(DAGR)?ResponseStructure""".r

  /**
   * Builds one flat JSON object from the element children of a node; text and attributes of the
   * node itself are ignored.
   */
  private def nodeToJsonString(node: Node): String = {
    // VectorMap keeps one entry per child label, with the last value for a repeated label.
    // RequestedPersonCode is dropped after the map is built, because the code already forms the
    // record key.
    val map: VectorMap[String, Any] = VectorMap(
      node.child.collect {
        case e: scala.xml.Elem =>
          // An xsi:nil="true" child becomes JSON null, whatever its text is.
          val nil = e \@ "{http://www.w3.org/2001/XMLSchema-instance}nil"
          if (nil == "true")
            e.label -> null
          else if (e.label.endsWith("Id") && numericFields.contains(e.label))
            e.label -> e.text.toLong
          else if (e.label.startsWith("Is") && !e.label.startsWith("Issu"))
            e.label -> e.text.toBoolean
          else
            e.label -> e.text

      }.toSeq: _*
    ) - "RequestedPersonCode"
    // Covers only the four value kinds the map can hold: null, Boolean, Long and String.
    implicit val encoderForAny: Encoder[Any] = (w, x) =>
      x match {
        case null => w.writeNull()
        case b: Boolean => w.writeBoolean(b)
        case l: Long => w.writeLong(l)
        case s: String => w.writeString(s)
      }
    new String(io.bullet.borer.Json.encode(map).to[Array[Byte]].result, "UTF-8")
  }

  /**
   * Returns the records to write plus (request code, person code) pairs to fetch next. pks are the
   * codes that were asked for. remoteDataStatus decides whether a code with no data in this
   * response needs an explicit null.
   */
  def analyzePersonInfoMessage(pks: Set[String], personInfoMessage: String, remoteDataStatus: RemoteDataValueStatus): (Seq[Record], Seq[(Int,String)]) = {
    logger.debug(s"Parsing person info: $personInfoMessage")
    val saxParserFactory = javax.xml.parsers.SAXParserFactory.newInstance()
    // DOCTYPE declarations are refused, so no external entities get resolved
    saxParserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
    val parsedMessage = scala.xml.XML.withSAXParser(saxParserFactory.newSAXParser()).loadString(personInfoMessage)
    // Maps a dataset name to its element name, then collects matching children under six list-name
    // variants. Paths that are absent add nothing, so at most one variant normally contributes.
    def subnodes(dataset_name: String) = {
      val name = dataset_name match {
        case "Partnership" => "PartnershipEntry"
        case "PdbNationalResistance" => "PdbActualNationalResistanceCertificate"
        case "PdbSecondWorldWarStatusCard" => "PdbSecondWorldWarStatusCardDataEntry"
        case "BirthRegister" => "BirthCertifyingDocument"
        case "ResistanceMemberStatus" => "PersonsResistanceMemberStatusDataEntry"
        case "PoliticallyRepressedStatus" => "PoliticallyRepressedStatusEntry"
        case "WW2MemberStatus" => "WW2MemberStatusEntry"
        case "CustodyRights" => "CustodyRightsEntryData"
        case "Child" => "ChildEntryData"
        case "Parents" => "ParentDataEntry"
        case "DeathUnborn" => "DeathEntry"
        case "BirthCertifyingDocuments" => "BirthCertifyingDocument"
        case "ParentCertifyingDocuments" => "ParentCertifyingDocumentsEntry"
        case "Gender" => "GetPersonsGender"
        case x => x
      }
      parsedMessage \ s"${name}List" \ name ++
      parsedMessage \ s"${name}AsinhrDAGRList" \ s"${name}AsinhrDAGR" ++
      parsedMessage \ s"${name}AsinhrDAGRDataList" \ s"${name}AsinhrDAGRData" ++
      parsedMessage \ s"Persons${name}AsinhrDAGRList" \ s"Persons${name}AsinhrDAGR" ++
      parsedMessage \ s"Pesons${name}AsinhrDAGRDataList" \ s"Pesons${name}AsinhrDAGRData" ++ // "Pesons" is spelled as in the element names
      parsedMessage \ s"Persons${name}AsinhrDAGRDataList" \ s"Persons${name}AsinhrDAGRData"
    }
    // Person codes that the response reports with one fixed error text; only these count as
    // inactive in the generic dataset branch.
    def inactivePersonCodes: Seq[String] =
      (parsedMessage \ "PersonCodeErrorList" \ "PersonCodeError")
      .filter(n => (n \ "ErrorText").text == "Personas kods nav aktīvs")
      .map(n => (n \ "PersonCode").text)

    // Three results: (key, dataset, JSON) triples, inactive (code, marker, actual code) triples,
    // and exploration requests.
    val (keysAndValues, inactive, explorable) = parsedMessage.label match {
      case ResponseElementNamePattern(dataset_name, _) =>
        dataset_name match {
          case "NonRegisteredPerson" =>
            // NonRegisteredPerson data yields no records
            (Seq.empty, Seq.empty, Seq.empty)
          case "Code" =>
            val codesNodes = subnodes("Code").map {
              node =>
                val pk = (node \ "PersonCode").text
                val actual_pk = (node \ "RequestedPersonCode").text
                // Keys by RequestedPersonCode when present, else by PersonCode, so all codes
                // returned for one request share a group.
                val key_code = Seq(actual_pk, pk).filter(_ != "").head
                (key_code, pk, (node \ "ValidFrom").text, node)
            }
            val codesNodesByKey = codesNodes.groupBy(_._1)
            val codes = codesNodesByKey.map {
              case (person_code, allCodesNodes) =>
                // ValidFrom sorted descending as plain strings, so the entry with the greatest
                // ValidFrom comes first in the array.
                val codesArrayString = allCodesNodes.sortBy(_._3)(Ordering[String].reverse).map(x => nodeToJsonString(x._4)).mkString("[", ", ", "]")
                (person_code, dataset_name, codesArrayString)
            }
            // For requested inactive person code we get ActualCode dataset
            // where PersonCode is inactive code and ActualPersonCode is active code:
            val actualCodes = subnodes("ActualCode") map {
              node => ((node \ "PersonCode").text, "actual_person_code", (node \ "ActualPersonCode").text)
            }
            // An ActualCode whose PersonCode and ActualPersonCode differ marks the requested code
            // as inactive.
            val meInactive = actualCodes.filter(x => x._1 != x._3)
            // Codes listed under a different requested code are inactive as well:
            val thatInactive = codesNodes collect {
              case (actual_person_code, person_code, valid_from, node) if person_code != actual_person_code =>
                (person_code, "actual_person_code", actual_person_code)
            }
            val inactive = (meInactive ++ thatInactive).distinct
            // Keys under which one person code occurs more than once are not explored further
            val badCodes: Set[String] = codesNodesByKey.filter(_._2.map(x => (x._2, x._3)).groupBy(_._1).exists(_._2.length > 1)).map(_._1).toSet
            // For each code found inactive via ActualCode, request code events for its active
            // code.
            val explorableCodes = meInactive.map(_._3).map(actual_person_code => (PMLP.PersonCodeEventRequestCode, actual_person_code))
            // Only codes that are their own actual code, and are not in badCodes, get every
            // other-event request.
            val explorableData =
              actualCodes
                .filter(x => x._1 == x._3 && !badCodes.contains(x._1))
                .map(_._1)
                .flatMap(person_code => PMLP.PersonOtherEventsRequestCodes.map(_ -> person_code))
            (codes ++ actualCodes, inactive, explorableCodes ++ explorableData)
          case "LegalCapacityLimitation" | "TrusteeshipCertifyingDocuments" | "PartnershipCertifyingDocuments" | "BirthCertifyingDocuments" |
            "MarriageCertifyingDocuments" | "TrusteeCertifyingDocuments" | "GuardianshipCertifyingDocuments" | "CustodyRightsCertifyingDocuments" |
            "GenderCertifyingDocument" | "ParentCertifyingDocuments" | "DeathCertifyingDocuments" | "Guardian" =>
              // The element holding the parent id used as the key: GuardianshipId for Guardian,
              // TrusteeshipId for LegalCapacityLimitation, else PersonEventId.
              val parentRefNodeName =
                if (dataset_name == "Guardian")
                  "GuardianshipId"
                else if (dataset_name == "LegalCapacityLimitation")
                  "TrusteeshipId"
                else
                  "PersonEventId"
              // Renames the two datasets whose stored field name differs, so that each name
              // matches an entry of grandchildrenFields.
              val field_name =
                if (dataset_name == "GenderCertifyingDocument")
                  "GenderCertifyingDocuments"
                else if (dataset_name == "Guardian")
                  "PersonsGuardian"
                else
                  dataset_name
              // One record per parent id holding all its nodes as an array, in document order; the
              // exploration list is empty.
              val active = subnodes(dataset_name).map(node => (node \ parentRefNodeName).text -> node).groupBy(_._1) map {
                case (id, allNodes) =>
                  val nodesArrayString = allNodes.map(x => nodeToJsonString(x._2)).mkString("[", ", ", "]")
                  (id, field_name, nodesArrayString)
              }
              (active, Seq.empty, Seq.empty)
          case dataset_name =>
            val active = dataset_name match {
              // Single-valued datasets keyed by RequestedPersonCode, one JSON object per node.
              case "SurnameAtBirth" | "Birth" | "BirthRegister" | "CivilStatusCertificate" | "Death" | "DeathUnborn" | "Name" | "Gender" =>
                subnodes(dataset_name) map { node => ((node \ "RequestedPersonCode").text, dataset_name, nodeToJsonString(node)) }
              // Single-valued datasets keyed by PersonCode instead.
              case "StatusFPR" | "Residence" | "PersonStatus" | "WW2MemberStatus" | "PoliticallyRepressedStatus" |
                "ResistanceMemberStatus" | "PdbSecondWorldWarStatusCard" | "PdbNationalResistance" | "MaritalStatus" | "PdbPoliticallyRepresented" =>
                subnodes(dataset_name) map { node => ((node \ "PersonCode").text, dataset_name, nodeToJsonString(node)) }
              case "Document" | "Parents" | "Trustee" | "Marriage" | "Child" | "CustodyRights" | "Citizenship" | "Trusteeship" | "Guardianship" | "Partnership" =>
                // group by
                subnodes(dataset_name)
                  .map(node => ((node \ "RequestedPersonCode").text, (node \ "ValidFrom").text, node))
                  .groupBy(_._1)
                  .map {
                    case (person_code, allNodes) =>
                      // Same descending ValidFrom ordering as the Code array.
                      val nodesArrayString = allNodes.sortBy(_._2)(Ordering[String].reverse).map(x => nodeToJsonString(x._3)).mkString("[", ", ", "]")
                      (person_code, dataset_name, nodesArrayString)
                  }
              case _ =>
                sys.error(s"Unexpected element: ${parsedMessage.label} (dataset=$dataset_name)")
            }
            // The null third element makes the value interpolate as JSON null in otherRecs. It
            // also keeps these codes out of inactiveRecs, which only handles Code-branch results.
            val inactive = inactivePersonCodes.map(person_code => (person_code, dataset_name, null))
            val explorable = inactive.map(_._1).map(person_code => (PMLP.PersonCodeEventRequestCode, person_code))
            (active ++ inactive, inactive, explorable)
      }
      case _ =>
        sys.error(s"Unexpected element: ${parsedMessage.label}")
    }

    logger.debug(s"Applying person info: ${keysAndValues.mkString("\n", "\n", "\n")}")

    // Each inactive code found via Code data yields one ActualPersonCode record plus 29 null
    // records.
    val inactiveRecs = inactive.filter(_._3 != null).flatMap { case (person_code, _, actual_person_code) =>
      Record(
        s"${person_code}/ActualPersonCode",
        s"""{"PersonCode":"${person_code}","ActualPersonCode":"${actual_person_code}"}"""
      ) +:
      nullableFields.map { fieldName =>
        Record(
          s"${person_code}/${fieldName}",
          s"""{"PersonCode":"${person_code}","${fieldName}":null}"""
        )
      }
    }

    val otherRecs = keysAndValues map { case (person_code, dataset_name, jsonString) =>
      if (grandchildrenFields.contains(dataset_name))
        Record(
          s"${person_code}/$dataset_name",
          jsonString
        )
      else {
        val (fieldName, value) = {
          // The actual code is bare text, so it is quoted here; every other value is already JSON.
          if (dataset_name == "actual_person_code")
            ("ActualPersonCode", "\"" + jsonString + "\"")
          else if (dataset_name == "DeathUnborn")
            ("PersonsDeathEntry", jsonString)
          else if (dataset_name.startsWith("Pdb"))
            (dataset_name, jsonString)
          else
            ("Persons" + dataset_name, jsonString)
        }
        Record(
          s"${person_code}/$fieldName",
          s"""{"PersonCode":"$person_code","$fieldName":$value}"""
        )
      }
    }

    // Field name under which a requested code with no data is cleared. DeathUnborn is matched
    // first, so it maps to PersonsDeathEntry rather than PersonsDeathUnborn.
    val fieldName = parsedMessage.label match {
      case "GetPersonsDeathUnbornAsinhrDAGRResponseStructure" =>
        "PersonsDeathEntry"
      case ResponseElementNamePattern(dataset_name, _) =>
        dataset_name match {
          case "GenderCertifyingDocument" =>
            "GenderCertifyingDocuments"
          case _ =>
            if (grandchildrenFields.contains(dataset_name))
              dataset_name
            else if (dataset_name.startsWith("Pdb"))
              dataset_name
            else
              "Persons" + dataset_name
        }
      case _ =>
        sys.error(s"Unexpected element: ${parsedMessage.label}")
    }

    // Requested codes that got no record at all, but already hold a value for this field, get a
    // null record.
    val deletes = pks.filterNot(person_code => {
      // The trailing slash keeps code "123" from matching a key such as "1234/PersonsName".
      val keyPrefix = s"$person_code/"
      inactiveRecs.exists(_.key.startsWith(keyPrefix)) || otherRecs.exists(_.key.startsWith(keyPrefix))
    }).filter(person_code => remoteDataStatus.hasValue(s"${person_code}/$fieldName")).map(person_code =>
      Record(
        s"${person_code}/$fieldName",
        s"""{"PersonCode":"$person_code","$fieldName":null}"""
      )
    )

    (inactiveRecs ++ otherRecs ++ deletes, explorable)
  }
}
