package dagr

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Paths}

/**
 * Does the caller's part: reads one response message, names the requested codes and the keys that
 * already hold a value, then prints the records and the follow-up requests.
 * Arguments: the message file, the comma-separated requested codes, then any stored keys.
 */
object Example {
  def main(args: Array[String]): Unit = {
    val message = new String(Files.readAllBytes(Paths.get(args(0))), UTF_8)
    val pks = args(1).split(",").toSet
    val storedKeys = args.drop(2).toSet
    val status = new RemoteDataValueStatus {
      def hasValue(key: String): Boolean = storedKeys.contains(key)
    }
    val (records, requests) = DataFromFprAnalyzer.analyzePersonInfoMessage(pks, message, status)
    records.foreach(record => println(s"${record.key} ${record.json}"))
    requests.foreach { case (code, personCode) => println(s"request $code $personCode") }
  }
}
