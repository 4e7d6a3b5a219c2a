/*
 * Runs the consumer, router and service end to end against Kafka and Cassandra, then checks the
 * stored results. The companion object starts a consumer once on a per-run topic and produces one
 * batch of commands, each covering a case that a test asserts. It then waits until the last
 * command's row appears. Each test instance touches `started` in its constructor, so every test
 * reads Cassandra only after that wait. The tests read Cassandra directly: list tables are named
 * from HashListIdEvaluator's id for the list at version 1, alongside the directory table and the
 * keyspace metadata.
 */
package com.valrilix.aml.lists

import akka.http.scaladsl.Http
import akka.http.scaladsl.model.{HttpRequest, StatusCodes}
import com.datastax.oss.driver.api.core.CqlSession
import com.valrilix.TestServers._
import com.valrilix.aml.lists.config.RestartSettingsOps._
import com.valrilix.aml.lists.config._
import com.valrilix.aml.lists.consumer.AlpakkaKafkaConsumerImpl
import com.valrilix.aml.lists.dao.impl.cassandra._
import com.valrilix.aml.lists.domain.api.EntityList
import com.valrilix.aml.lists.router._
import com.valrilix.aml.lists.services.{HashListIdEvaluator, ListsService}
import org.junit.Assert._
import org.junit.Test

import java.time.Instant
import scala.concurrent.ExecutionContext
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

/** Commands put on the topic, through the consumer, router and service joined as ListsWriterApp joins them. */
object ListsWriterTest {
  /**
   * `system` comes from TestServers, and the dispatcher is looked up by name in its config; if
   * that name is not configured, lookup throws and the object fails to initialise.
   */
  implicit val ec: ExecutionContext = system.dispatchers.lookup("akka.cassandra-dispatcher")
  implicit lazy val cqlSession: CqlSession = initCqlSession()
  val ids = new HashListIdEvaluator
  /**
   * The runId suffix on the topic and on every list name keeps an earlier run's rows in the same
   * Cassandra from satisfying these assertions.
   */
  val topic = s"lists-writer-test-$runId"

  def list(name: String) = s"$name-$runId"

  /**
   * JUnit makes a new instance per test method, but this lazy body runs only once for all of them;
   * if it throws, the next access runs it again and starts another consumer.
   */
  lazy val started: Unit = {
    val backoffConfig = BackoffConfig.get()
    val service = new ListsService(new CassListsDirectoryDao(backoffConfig), new CassListsDao(backoffConfig), ids)
    val router = new CommandRouterImpl(service, List(CurrentDestinationFilter(), new ValidatorKeyFilter, new ValidatorListNameFilter))
    new AlpakkaKafkaConsumerImpl(conf.getConfig("aml.kafka"), router).start(topic, restartSettingsFromConf).run()
    // A ttlUnixTs 60 seconds in the past makes the "gone" insert expire at once, which is why the
    // test expects no row for it.
    val past = Instant.now.getEpochSecond - 60
    // The unparseable "{oops" sits mid-batch, so the later commands being applied shows the
    // consumer goes on past a bad message.
    produce(topic, "w",
      s"""{"insert":{"list":"${list("plain")}","version":1,"key":"k1","value":"v1"}}""",
      s"""{"insert":{"list":"${list("plain")}","version":1,"key":"k2","value":"v2"},"ttl":3600}""",
      s"""{"insert":{"list":"${list("plain")}","version":1,"key":"gone","value":"v"},"ttlUnixTs":$past}""",
      s"""{"insert":{"list":"${list("plain")}","version":1,"key":"other","value":"v"},"destinations":["another-writer"]}""",
      s"""{"insert":{"list":"${list("plain")}","version":1,"key":" bad","value":"v"}}""",
      s"""{"insert":{"list":"bad name $runId","version":1,"key":"k","value":"v"}}""",
      "{oops",
      s"""{"shift":{"list":"${list("sums")}","version":1,"key":"acc","value":2.5}}""",
      s"""{"shift":{"list":"${list("sums")}","version":1,"key":"acc","value":1}}""",
      s"""{"jsonMerge":{"list":"${list("json")}","version":1,"key":"k","value":{"a":1,"b":{"c":1}}}}""",
      s"""{"jsonMerge":{"list":"${list("json")}","version":1,"key":"k","value":{"b":{"d":2}}}}""",
      s"""{"addSetItem":{"list":"${list("sets")}","version":1,"key":"s","value":"a"}}""",
      s"""{"addSetItem":{"list":"${list("sets")}","version":1,"key":"s","value":"b"}}""",
      s"""{"deleteSetItem":{"list":"${list("sets")}","version":1,"key":"s","value":"a"}}""",
      s"""{"insert":{"list":"${list("del")}","version":1,"key":"k","value":"v"}}""",
      s"""{"insert":{"list":"${list("del")}","version":1,"key":"kept","value":"v"}}""",
      s"""{"delete":{"list":"${list("del")}","version":1,"key":"k"}}""",
      s"""{"insert":{"list":"${list("drop")}","version":1,"key":"k","value":"v"}}""",
      s"""{"delete":{"list":"${list("drop")}","version":1}}""",
      s"""{"insert":{"list":"${list("trunc")}","version":1,"key":"k","value":"v"}}""",
      s"""{"truncate":{"list":"${list("trunc")}","version":1}}""",
      s"""{"insert":{"list":"${list("plain")}","version":1,"key":"done","value":"v"}}"""
    )
    // The wait on the last command, "done", is the only synchronisation, and the tests rely on the
    // earlier commands having been applied by then; after 60 seconds without it, setup fails.
    eventually(assertEquals(Some("v"), value("plain", "done")), 60.seconds)
  }

  def table(name: String) = s"list_${ids.getListId(EntityList(list(name), Some(1)))}"

  /**
   * one() gives null when no row matches, hence the Option; TTL(value) reads as null for a row
   * written without a TTL.
   */
  def row(name: String, key: String) =
    Option(cqlSession.execute(cqlSession.prepare(s"SELECT value, TTL(value) AS ttl FROM ${table(name)} WHERE key = ?").bind(key)).one())

  def value(name: String, key: String): Option[String] = row(name, key).map(_.getString("value"))

  def directoryHas(name: String): Boolean =
    // The driver's bind takes Object varargs, so the Scala Int version has to be boxed explicitly.
    cqlSession.execute(cqlSession.prepare("SELECT tbl_id FROM versioned_lists_directory WHERE name = ? AND version = ?")
      .bind(list(name), Int.box(1))).one() != null

  def tableExists(name: String): Boolean =
    // get() throws if the aml_lists keyspace is absent, rather than reporting the table as
    // missing.
    cqlSession.getMetadata.getKeyspace("aml_lists").get().getTable(table(name)).isPresent
}

class ListsWriterTest {
  import ListsWriterTest._
  started

  @Test def insertCreatesTheListAndHonoursTtl(): Unit = {
    assertTrue(directoryHas("plain"))
    assertEquals(Some("v1"), value("plain", "k1"))
    assertTrue(row("plain", "k1").get.isNull("ttl"))
    // The TTL counts down from 3600 by the time it is read, so a range is checked rather than an
    // exact value.
    val ttl = row("plain", "k2").get.getInt("ttl")
    assertTrue(s"ttl $ttl", ttl > 3000 && ttl <= 3600)
    assertEquals(None, value("plain", "gone"))
  }

  @Test def commandsForAnotherDestinationOrWithABadKeyOrNameAreNotApplied(): Unit = {
    assertEquals(None, value("plain", "other"))
    assertEquals(None, value("plain", " bad"))
    // Scans the whole directory for any name with a space, covering the "bad name" list whose
    // table id is never computed here.
    assertFalse(cqlSession.execute("SELECT name FROM versioned_lists_directory").all().asScala.exists(_.getString("name").contains(" ")))
  }

  /**
   * The shifts 2.5 and 1 add up to 3.5, read back as a string.
   */
  @Test def shiftAddsToTheStoredNumber(): Unit = assertEquals(Some("3.5"), value("sums", "acc"))

  @Test def jsonMergeIsDeep(): Unit =
    // Both sides are parsed, so key order and whitespace in the stored JSON don't matter; "b"
    // gains "d" while keeping "c".
    assertEquals(Some(io.circe.parser.parse("""{"a":1,"b":{"c":1,"d":2}}""")), value("json", "k").map(io.circe.parser.parse))

  @Test def setItemsAreAddedAndDeleted(): Unit =
    // Set items are stored as JSON object keys set to true: adding "a" and "b" and then deleting
    // "a" leaves {"b":true}.
    assertEquals(Some(io.circe.parser.parse("""{"b":true}""")), value("sets", "s").map(io.circe.parser.parse))

  @Test def deleteTruncateAndDrop(): Unit = {
    // A delete with a key removes only that row, while truncate empties the table but keeps it and
    // a delete without a key removes both the directory entry and the table.
    assertEquals((None, Some("v")), (value("del", "k"), value("del", "kept")))
    assertEquals(None, value("trunc", "k"))
    assertTrue(tableExists("trunc"))
    assertFalse(directoryHas("drop"))
    assertFalse(tableExists("drop"))
  }

  @Test def livenessAnswers(): Unit = {
    val binding = await(new LivenessIndicator().start())
    // Unbinding in finally frees the heartbeat port even when the assertion fails.
    try assertEquals(StatusCodes.OK, await(Http().singleRequest(HttpRequest(uri = s"http://127.0.0.1:${Resources.heartbeatPort}/liveness"))).status)
    finally await(binding.unbind())
  }
}
