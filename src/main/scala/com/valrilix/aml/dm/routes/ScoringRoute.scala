/*
 * Exposes the scoring pipeline as an HTTP endpoint by binding a stream graph that turns each
 * request into a JSON verdict response. Every request is broadcast to two branches: one starts a
 * timer, and the other parses the body and runs it through engine.flow. ZipWith joins the two
 * results, stops the timer and returns 200 with the verdict.
 */
package com.valrilix.aml.dm.routes

import akka.NotUsed
import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.Http.ServerBinding
import akka.http.scaladsl.model.{ContentTypes, _}
import akka.http.scaladsl.unmarshalling.Unmarshal
import akka.stream.FlowShape
import akka.stream.scaladsl.{Broadcast, Flow, GraphDSL, ZipWith}
import com.valrilix.ads.dm.protocol.DmProtocol
import com.valrilix.aml.dm.conf.Conf
import com.valrilix.aml.dm.pipeline.{ScoringPipeline, TxVerdict}
import com.typesafe.scalalogging.StrictLogging

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, Future}

class ScoringRoute(host: String, port: Int, engine: ScoringPipeline, shutdownTimeout: FiniteDuration)(
  implicit system: ActorSystem, ec: ExecutionContext) extends StrictLogging {

  import de.heikoseeberger.akkahttpcirce.FailFastCirceSupport._
  import akka.stream.scaladsl.GraphDSL.Implicits._
  import io.circe.syntax._
  import io.circe.Json

  import TxVerdict._

  val totalTimeoutMetrics = kamon.Kamon.timer("ads_dm_timeouts_total")

  def flow: Flow[HttpRequest, HttpResponse, NotUsed] = Flow.fromGraph(GraphDSL.create() { implicit b =>
    val input = b.add(Broadcast[HttpRequest](2))
    val startTimer = Flow[HttpRequest].map(_ => totalTimeoutMetrics.withoutTags().start())
    // Pairing is positional: the n-th verdict meets the n-th timer, so responses line up with
    // requests only while the engine emits one verdict per request, in order.
    val output = b.add(ZipWith[TxVerdict, kamon.metric.Timer.Started, HttpResponse] { case (data, timer) =>
      timer.stop()
      HttpResponse(StatusCodes.OK, entity = HttpEntity(ContentTypes.`application/json`, data.asJson.noSpaces))
    })

    input.out(1) ~> startTimer ~> output.in1

    val parseJson = Flow[HttpRequest]
      .mapAsync(1)(request => Unmarshal(request.entity).to[Json] flatMap { json =>
        DmProtocol.parse(json) match {
          case Left (ex) => Future.failed(ex)
          case Right(v)  => Future.successful(v)
        }
      })

    input.out(0) ~> parseJson ~> engine.flow.async ~> output.in0

    FlowShape(input.in, output.out)
  })

  def start(): Future[ServerBinding] =
    Http().newServerAt(host, port).bindFlow(flow)
      .map { server =>
        logger.info("Started `Decision Maker` endpoint at {}", server.localAddress)
        server.addToCoordinatedShutdown(hardTerminationDeadline = shutdownTimeout)
      } (system.dispatcher)

}

object ScoringRoute {
  def apply(engine: ScoringPipeline)(implicit system: ActorSystem, ec: ExecutionContext): ScoringRoute =
    new ScoringRoute(Conf.httpEndpoint.host, Conf.httpEndpoint.port, engine, Conf.httpShutdownTimeout)
}
