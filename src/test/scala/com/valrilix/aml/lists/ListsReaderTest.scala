/*
 * Writes rows for this run through the writer's ListsService. It then reads them back through
 * ListsRouteV2 under `api/v2`, called as a function without binding a port. The tests check
 * values, TTLs, sets, exact and approximate counts, the directory, and how missing or invalid
 * input maps to status codes. They also check that heartbeat endpoints answer, and that driver
 * metrics appear in Kamon's registry, in a Prometheus scrape and in JMX.
 */
package com.valrilix.aml.lists

import akka.http.scaladsl.Http
import akka.http.scaladsl.model.{HttpRequest, HttpResponse, StatusCode, StatusCodes}
import akka.http.scaladsl.server.Route
import akka.util.ByteString
import com.datastax.oss.driver.api.core.CqlSession
import com.valrilix.TestServers._
import com.valrilix.ads.cassandra_context.CassandraContext
import com.valrilix.aml.lists.config.{BackoffConfig, Resources}
import com.valrilix.aml.lists.dao.impl.cassandra._
import com.valrilix.aml.lists.domain.api._
import com.valrilix.aml.lists.filters.{ValidatorKeyFilter, ValidatorListNameFilter}
import com.valrilix.aml.lists.services.{HashListIdEvaluator, ListReaderService, ListsService}
import com.valrilix.aml.lists.web.ListsRouteV2
import com.typesafe.config.ConfigFactory
import io.circe.Json
import io.circe.parser.parse
import kamon.Kamon
import org.junit.Assert._
import org.junit.Test

import java.lang.management.ManagementFactory
import javax.management.ObjectName
import scala.concurrent.{ExecutionContext, Future}

/** Rows written first by the writer's service, then read through the routes joined as ListsReaderApp joins them. */
object ListsReaderTest extends CassandraContext {
  /**
   * The config must define `akka.operation-dispatcher`, or this lookup fails when the object is
   * first used.
   */
  implicit val ec: ExecutionContext = system.dispatchers.lookup("akka.operation-dispatcher")
  val cqlSession: CqlSession = getCqlSession
  /**
   * The result is kept so the metrics test can assert that a reporter was started.
   */
  val jmx = startJmxReporter(cqlSession)
  val ids = new HashListIdEvaluator
  private val daoImpl = new ListsDaoImpl(ids, new CassandraHelper(cqlSession), new ApproxCounterHelper)
  /**
   * The name filter runs before the key filter.
   */
  val route: Route = new ListsRouteV2(new ListReaderService(daoImpl, List(new ValidatorListNameFilter, new ValidatorKeyFilter)))(ec).route
  /**
   * Turning the route into a function lets the tests send requests without a server. The implicit
   * system comes from TestServers.
   */
  private val handler = Route.toFunction(pathPrefixV2)

  private def pathPrefixV2: Route = {
    import akka.http.scaladsl.server.Directives._
    pathPrefix("api" / "v2")(route)
  }

  /**
   * The runId suffix keeps this run's rows apart from rows left by earlier runs.
   */
  val list = s"reader-$runId"

  /**
   * A lazy val on the companion object runs the writes once per JVM, although JUnit creates a new
   * test instance for each test.
   */
  lazy val written: Unit = {
    // The writes use their own session, separate from the reader's.
    val writerSession: CqlSession = initCqlSession()
    val backoff = BackoffConfig.get()
    val service = new ListsService(new CassListsDirectoryDao(backoff)(ec, writerSession), new CassListsDao(backoff)(ec, writerSession), ids)
    // Key k in version 1 gets a TTL of 600 seconds, which the TTL test checks against.
    await(service.insert2list(Insert(EntityRow(list, Some(1), "k", "v"), ttl = Some(600))))
    // 100 keys go into version 2, written concurrently; the exact count must be 100.
    await(Future.traverse((1 to 100).toList)(i => service.insert2list(Insert(EntityRow(list, Some(2), s"k$i", "x")))))
    await(service.addSetItem(SetAdd(EntityRow(list, Some(1), "set", "a"))))
    await(service.addSetItem(SetAdd(EntityRow(list, Some(1), "set", "b"))))
  }

  /**
   * A body that is not JSON falls back to a JSON string, so the status can still be checked.
   */
  def get(path: String): (StatusCode, Json) = {
    val response: HttpResponse = await(handler(HttpRequest(uri = s"/api/v2/$path")))
    val body = await(response.entity.dataBytes.runFold(ByteString.empty)(_ ++ _)).utf8String
    (response.status, parse(body).getOrElse(Json.fromString(body)))
  }
}

class ListsReaderTest {
  import ListsReaderTest._
  // Touching `written` makes sure the rows exist before any test runs.
  written

  @Test def valueExistsAndTtl(): Unit = {
    assertEquals((StatusCodes.OK, Json.obj("value" -> Json.fromString("v"))), get(s"lists/$list/1/values/k"))
    assertEquals((StatusCodes.OK, Json.True), get(s"lists/$list/1/values/k/exists"))
    // A missing key answers 200 with false, not 404.
    assertEquals((StatusCodes.OK, Json.False), get(s"lists/$list/1/values/nokey/exists"))
    val (status, row) = get(s"lists/$list/1/values/k/ttl")
    assertEquals(StatusCodes.OK, status)
    // The bound allows for the time that has passed since the write.
    assertTrue(row.hcursor.get[Int]("ttl").exists(t => t > 500 && t <= 600))
  }

  @Test def sets(): Unit = {
    // A set is rendered as an object that maps each item to true.
    assertEquals((StatusCodes.OK, Json.obj("a" -> Json.True, "b" -> Json.True)), get(s"lists/$list/1/sets/set"))
    assertEquals((StatusCodes.OK, Json.True), get(s"lists/$list/1/sets/set/contains/a"))
    assertEquals((StatusCodes.OK, Json.False), get(s"lists/$list/1/sets/set/contains/z"))
    assertEquals((StatusCodes.OK, Json.fromInt(2)), get(s"lists/$list/1/sets/set/count"))
  }

  @Test def countsAndDirectory(): Unit = {
    assertEquals((StatusCodes.OK, Json.fromInt(100)), get(s"lists/$list/2/count"))
    val (status, approx) = get(s"lists/$list/2/count-approx")
    assertEquals(StatusCodes.OK, status)
    // Only a loose range is checked, because the count is estimated from probed buckets.
    assertTrue(approx.toString, approx.asNumber.flatMap(_.toLong).exists(n => n > 0 && n < 1000))
    val items = get("directory")._2.hcursor.downField("items").as[List[Json]].toOption.get
    // Directory items carry only the name and version.
    assertTrue(items.contains(Json.obj("name" -> Json.fromString(list), "version" -> Json.fromInt(2))))
  }

  @Test def missingKeysAndListsAre404AndBadInput400(): Unit = {
    assertEquals(StatusCodes.NotFound, get(s"lists/$list/1/values/nokey")._1)
    assertEquals(StatusCodes.NotFound, get(s"lists/$list/1/sets/nokey")._1)
    assertEquals(StatusCodes.NotFound, get(s"lists/no-such-$runId/1/values/k")._1)
    assertEquals(StatusCodes.NotFound, get(s"lists/no-such-$runId/1/count")._1)
    assertEquals(StatusCodes.NotFound, get(s"lists/no-such-$runId/1/count-approx")._1)
    // `%20k` decodes to " k", which the key filter rejects with 400. `a%2Fb` decodes to the name
    // "a/b" in one segment, which the name filter rejects.
    assertEquals(StatusCodes.BadRequest, get(s"lists/$list/1/values/%20k")._1)
    assertEquals(StatusCodes.BadRequest, get(s"lists/a%2Fb/1/count")._1)
  }

  @Test def readinessAndLiveness(): Unit = {
    // Binds on the configured heartbeat port, which must be free while the test runs.
    val binding = await(new HeartbeatComponent()(system, ec).start(cqlSession))
    def status(path: String) = await(Http().singleRequest(HttpRequest(uri = s"http://127.0.0.1:${Resources.heartbeatPort}/$path"))).status
    try assertEquals((StatusCodes.OK, StatusCodes.OK), (status("readiness"), status("liveness")))
    finally await(binding.unbind())
  }

  @Test def driverMetricsReachKamonPrometheusAndJmx(): Unit = {
    assertTrue(Kamon.status().metricRegistry().metrics.exists(_.name == "connected-nodes"))
    // A one-second tick lets the scrape below show the metric within the `eventually` window.
    Kamon.init(ConfigFactory.parseString("kamon.metric.tick-interval = 1s").withFallback(ConfigFactory.load()))
    try eventually {
      val scrape = await(Http().singleRequest(HttpRequest(uri = s"http://127.0.0.1:${ConfigFactory.load().getInt("kamon.prometheus.embedded-server.port")}/metrics")))
      // Prometheus names use underscores, so "connected-nodes" is looked for as "connected_nodes".
      assertTrue(await(scrape.entity.dataBytes.runFold(ByteString.empty)(_ ++ _)).utf8String.contains("connected_nodes"))
    } finally await(Kamon.stopModules())
    assertTrue(jmx.isDefined)
    // Driver MBeans must be registered under the `cassandra.driver` domain.
    assertFalse(ManagementFactory.getPlatformMBeanServer.queryNames(new ObjectName("cassandra.driver:*"), null).isEmpty)
  }
}
