import com.datastax.oss.driver.api.core.CqlSession
import com.datastax.oss.driver.api.core.config.DriverConfigLoader

import scala.io.Source

/**
 * Applies a CQL file (statements ending in ';') to the local Cassandra through the DataStax driver.
 * servers.sh runs it, with the schema file as argument, once Cassandra is up.
 */
object ApplySchema extends App {
  val session = CqlSession.builder()
    .withConfigLoader(DriverConfigLoader.fromString(
      """datastax-java-driver {
        |  basic.contact-points = ["127.0.0.1:9042"]
        |  basic.load-balancing-policy.local-datacenter = datacenter1
        |  basic.request.timeout = 20 seconds
        |}""".stripMargin))
    .build()
  try {
    val source = Source.fromFile(args(0))
    val statements = try source.mkString.split(";").map(_.trim).filter(_.nonEmpty) finally source.close()
    statements.foreach(session.execute(_))
    println(s"Applied ${statements.length} statements from ${args(0)}")
  } finally session.close()
}
