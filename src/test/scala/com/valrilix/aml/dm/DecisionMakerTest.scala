/*
 * Joins a ScoringPipeline and a ScoringRoute over topics named for this run and an HTTP scoring
 * engine bound on a free port. The tests push JSON transactions through the route's flow, then
 * check the verdict body and the records each Kafka topic received. One test also starts
 * DecisionMakerApp as its own JVM to check that shutdown waits for an in-flight transaction.
 * Records are matched by messageId because every read starts from the start of the topic.
 */
package com.valrilix.aml.dm

import akka.http.scaladsl.Http
import akka.http.scaladsl.model._
import akka.http.scaladsl.server.Route
import akka.pattern.after
import akka.stream.scaladsl.{Sink, Source}
import akka.util.ByteString
import com.valrilix.TestServers._
import com.valrilix.ads.dm.protocol.DmProtocol.MissingFieldException
import com.valrilix.aml.dm.context.aggr.writer.AggrWriterService
import com.valrilix.aml.dm.context.alerts.AlertService
import com.valrilix.aml.dm.context.lists.ListsWriter
import com.valrilix.aml.dm.context.post.processing.PostProcessingWriterKafkaImpl
import com.valrilix.aml.dm.engine.ScoringApiHttpImpl
import com.valrilix.aml.dm.engine.stub.ScoringEngineStub
import com.valrilix.aml.dm.pipeline.ScoringPipeline
import com.valrilix.aml.dm.routes.{HeartbeatIndicator, ScoringRoute}
import io.circe.Json
import io.circe.parser.parse
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._
import scala.concurrent.Await
import scala.sys.process._

/** Transactions through ScoringRoute and ScoringPipeline, joined as DecisionMakerApp joins them, against the stand-in and Kafka. */
object DecisionMakerTest {
  /**
   * For example, "alerts" becomes `dm-alerts-<runId>`; the destructuring needs exactly four topic
   * names in the same order.
   */
  val Seq(alerts, aggregates, postProcessing, listCommands) =
    Seq("alerts", "aggregates", "post-processing", "lists").map(t => s"dm-$t-$runId")

  /**
   * Port 0 lets the OS pick a free port, and the pipeline reads the real port back from the
   * binding.
   */
  private val engine = await(Http().newServerAt("127.0.0.1", 0).bind(ScoringEngineStub.route))
  private val pipeline = new ScoringPipeline(
    new ScoringApiHttpImpl("127.0.0.1", engine.localAddress.getPort, "http"),
    ListsWriter(List("aml-lists-writer"), listCommands),
    AlertService(topic = alerts),
    PostProcessingWriterKafkaImpl(postProcessing),
    AggrWriterService(aggregates))
  /**
   * Tests never bind this route; they only use `route.flow`.
   */
  val route = new ScoringRoute("127.0.0.1", 0, pipeline, 5.seconds)

  /**
   * The future completes with the first response. It fails if the flow fails, which the
   * missing-field test relies on.
   */
  def post(body: String) = Source.single(HttpRequest(HttpMethods.POST, entity = HttpEntity(ContentTypes.`application/json`, body)))
    .via(route.flow).runWith(Sink.head)

  /**
   * Asserts 200 before reading the body. The body may arrive in several chunks, so they are all
   * folded together before parsing.
   */
  def verdict(body: String): Json = {
    val response = await(post(body))
    assertEquals(StatusCodes.OK, response.status)
    parse(await(response.entity.dataBytes.runFold(ByteString.empty)(_ ++ _)).utf8String).fold(throw _, identity)
  }

  /**
   * `consume` stops once any record contains the id as a substring. Such a match could also hit
   * another id, for example "m-1" inside "m-10", so the filter then keeps only records whose JSON
   * has a `messageId` key equal to the id at any depth.
   */
  def records(topic: String, messageId: String): Seq[Json] =
    consume(topic)(_.value.contains(messageId)).map(r => parse(r.value).fold(throw _, identity))
      .filter(_.findAllByKey("messageId").contains(Json.fromString(messageId)))
}

class DecisionMakerTest {
  import DecisionMakerTest._

  /**
   * An amount of 15000 RUB is expected to be blocked with score 100. Every topic should then get
   * exactly the records this one message implies.
   */
  @Test def blockedTransactionGetsItsVerdictAndEveryTopicItsRecord(): Unit = {
    val id = s"m-$runId"
    val result = verdict(
      s"""{"organizationId":1,"messageTypeId":"payment","messageId":"$id","messageDateTime":1765000000000,
         |"messageTimeZone":"UTC","payload":{"TXN_FROM_AMOUNT":"15000","TXN_FROM_CURR":"RUB","TXN_FROM_ACCOUNT":"acc-$runId"}}""".stripMargin)
    assertEquals((Some(id), Some("BLOCK"), Some(100)),
      (result.hcursor.get[String]("messageId").toOption, result.hcursor.get[String]("verdict").toOption, result.hcursor.get[Int]("score").toOption))

    val alert = records(alerts, id)
    assertEquals(1, alert.size)
    assertEquals(Some(List("large-amount")), alert.head.hcursor.get[List[String]]("tags").toOption)
    // One record for this id must also reach ScoringEngineStub.LargeAmountTopic.
    assertEquals(1, records(ScoringEngineStub.LargeAmountTopic, id).size)
    assertEquals(Some("BLOCK"), records(aggregates, id).head.hcursor.get[String]("verdict").toOption)
    assertEquals(Some("review"), records(postProcessing, id).head.hcursor.get[String]("name").toOption)

    // List commands are keyed by list name and found by the account value, which carries runId.
    val command = consume(listCommands)(_.value.contains(s"acc-$runId")).find(_.value.contains(s"acc-$runId")).get
    assertEquals(ScoringEngineStub.AccountSumsList, command.key)
    val json = parse(command.value).fold(throw _, identity)
    assertEquals(Some(List("aml-lists-writer")), json.hcursor.get[List[String]]("destinations").toOption)
    // The shift's value is the transaction amount, 15000, read as a Double.
    assertEquals(Some(15000.0), json.hcursor.downField("shift").get[Double]("value").toOption)
  }

  /**
   * A legacy message is scored as well, and its channelId shows up as the aggregate record's
   * messageTypeId.
   */
  @Test def legacyOkTransactionRaisesNoAlert(): Unit = {
    val id = s"tx-$runId"
    val result = verdict(s"""{"customerId":"c1","channelId":"web","txId":"$id","transaction":{"TXN_FROM_AMOUNT":"10","TXN_FROM_CURR":"RUB"}}""")
    assertEquals(Some("OK"), result.hcursor.get[String]("verdict").toOption)
    assertEquals(Some("web"), records(aggregates, id).head.hcursor.get[String]("messageTypeId").toOption)
    // The predicate never matches, so this polls the alerts topic for the full 5 seconds before
    // checking that no record carries the id.
    assertEquals(Nil, consume(alerts, 5.seconds)(_ => false).filter(_.value.contains(id)))
  }

  @Test def messageMissingAFieldIsNotScored(): Unit = {
    // `Await.ready` does not throw, and `value.get` gives the Try. A missing field fails the flow
    // itself instead of producing an HTTP error status.
    val result = Await.ready(post("""{"organizationId":1,"messageTypeId":"payment","messageId":"x"}"""), 10.seconds).value.get
    assertTrue(result.failed.get.isInstanceOf[MissingFieldException])
  }

  @Test def shutdownLetsAnInFlightTransactionReachKafkaBeforeTheWritersClose(): Unit = {
    val id = s"shutdown-$runId"
    val topic = s"dm-shutdown-alerts-$runId"
    // This record has an empty key and no messageId, so `records` filters it out later.
    produce(topic, "", "{}")
    // Each engine answer is delayed by 2 seconds, so the transaction is still being scored when
    // the app is destroyed 500 ms after it was sent.
    val slowEngine: Route = ctx => after(2.seconds)(ScoringEngineStub.route(ctx))
    val enginePort = await(Http().newServerAt("127.0.0.1", 0).bind(slowEngine)).localAddress.getPort
    // The app gets the test's own classpath and fixed ports. Its alert topic is this run's topic,
    // so only this test's records land there.
    val app = Process(Seq("java", s"-Dapp.scoringEngine.port=$enginePort", "-Dapp.http.port=18080", "-Dapp.heartbeat.port=18081",
      s"-Dapp.alert.writer.topic=$topic", "-Dkamon.prometheus.embedded-server.port=19095", "-cp", sys.props("java.class.path"),
      "com.valrilix.aml.dm.DecisionMakerApp")).run(ProcessLogger(_ => ()))
    // Retries until readiness answers, for up to 60 seconds. The body is discarded so the
    // connection is freed.
    eventually(await(Http().singleRequest(HttpRequest(uri = "http://127.0.0.1:18081/readiness"))).discardEntityBytes(), 60.seconds)
    val response = Http().singleRequest(HttpRequest(HttpMethods.POST, "http://127.0.0.1:18080/", entity = HttpEntity(ContentTypes.`application/json`,
      s"""{"customerId":"c1","channelId":"web","txId":"$id","transaction":{"TXN_FROM_AMOUNT":"15000","TXN_FROM_CURR":"RUB"}}""")))
    Thread.sleep(500)
    app.destroy()
    // A 200 here shows the app finished the in-flight request after being told to stop.
    assertEquals(StatusCodes.OK, await(response).status)
    // `exitValue` blocks until the process has exited, so the Kafka check below only runs after
    // the app's writers are closed.
    app.exitValue()
    // Exactly one alert for this id must have reached Kafka before the app exited.
    assertEquals(1, records(topic, id).size)
  }

  @Test def readinessAnswersOk(): Unit = {
    // Port 0 avoids clashing with any fixed heartbeat port; the test unbinds afterwards.
    val binding = await(HeartbeatIndicator(port = 0, system = system).start())
    val response = await(Http().singleRequest(HttpRequest(uri = s"http://127.0.0.1:${binding.localAddress.getPort}/readiness")))
    assertEquals(StatusCodes.OK, response.status)
    await(binding.unbind())
  }
}
