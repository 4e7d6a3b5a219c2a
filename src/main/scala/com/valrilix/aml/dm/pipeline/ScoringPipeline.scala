/*
 * Scores each incoming message through the scoring API one call at a time, pairs the message with
 * its response, and fans every scored pair out to four side sinks (alerts, aggregates,
 * post-processing commands, list commands) before turning it into a TxVerdict downstream. Kamon
 * metrics tagged by message type count arrivals, time scoring calls and count scoring failures.
 */
package com.valrilix.aml.dm.pipeline

import akka.NotUsed
import akka.stream.scaladsl.{Flow, Sink}
import com.valrilix.ads.dm.protocol.Message
import com.valrilix.aml.dm.context.aggr.writer.{AggrWriter, AggregateRequest}
import com.valrilix.aml.dm.context.alerts.AlertsProtocol.Alert
import com.valrilix.aml.dm.context.alerts.{AlertPublisher, AlertsProtocol}
import com.valrilix.aml.dm.context.lists.ListWriter
import com.valrilix.aml.dm.context.post.processing.PostProcessingWriter
import com.valrilix.aml.dm.engine.{ScoringApi, ScoringResponse}
import com.valrilix.aml.dm.metrics.KamonHelper._
import com.typesafe.scalalogging.StrictLogging
import kamon.Kamon

import scala.concurrent.ExecutionContext

class ScoringPipeline(scoringApi: ScoringApi,
                      listWriter: ListWriter,
                      alertPublisher: AlertPublisher,
                      postProcessingWriter: PostProcessingWriter,
                      aggregateWriter: AggrWriter
                     )(
                       implicit ec: ExecutionContext
                     ) extends StrictLogging {

  /**
   * Each use tags these with mt_id, so every message type gets its own series.
   */
  private val incomingEventsMetrics = Kamon.counter("ads_dm_requests_total")
  private val totalTimeoutMetrics = Kamon.timer("ads_dm_timeouts_total")
  private val scoringServiceErrors = Kamon.counter("ads_dm_scoring_engine_errors")

  /**
   * The wireTap counts messages before scoring without slowing the stream. Each alsoTo sends the
   * pair to its sink and onward, and a slow sink backpressures the main path; .async gives each
   * sink its own boundary.
   */
  def flow: Flow[Message, TxVerdict, NotUsed] = {
    Flow[Message]
      .wireTap(msg => tickIncomingEventsMetric(msg))
      .via(scoreFlow).async
      .alsoTo(alertsSink.async)
      .alsoTo(aggrSink.async)
      .alsoTo(postProcSink.async)
      .alsoTo(listsSink.async)
      .via(dmResponseFlow)
  }

  private def tickIncomingEventsMetric(message: Message): Unit =
    incomingEventsMetrics.withTag("mt_id", message.messageTypeId).increment()

  def scoreFlow: Flow[Message, (Message, ScoringResponse), NotUsed] =
    // Parallelism 1 allows one scoring call in flight at a time. A failed future fails this stage.
    Flow[Message].mapAsync(1) { msg =>
      // Success becomes the (message, response) pair; failure bumps the error counter and passes
      // the same exception on.
      KamonMetricFunctionFutureOps(scoringApi.score(msg))
        .timed(totalTimeoutMetrics.withTag("mt_id", msg.messageTypeId))
        .transform(
          response => (msg, response),
          ex => {
            scoringServiceErrors.withTag("mt_id", msg.messageTypeId).increment()
            ex
          }
        )
    }

  /**
   * One verdict per successfully scored pair, in arrival order.
   */
  def dmResponseFlow: Flow[(Message, ScoringResponse), TxVerdict, NotUsed] =
    Flow[(Message, ScoringResponse)].map {
      case (message, scoringResponse) => TxVerdict(message, scoringResponse)
    }

  /**
   * Pairs that fail the alert criteria produce no alert.
   */
  def alertsSink: Sink[(Message, ScoringResponse), NotUsed] =
    Flow[(Message, ScoringResponse)]
      .filter(res => AlertsProtocol.matchAlertCriteria(res._2))
      .map(res => Alert(res._1, res._2))
      .to(alertPublisher.sink)

  /**
   * Every pair yields exactly one aggregate request.
   */
  def aggrSink: Sink[(Message, ScoringResponse), NotUsed] =
    Flow[(Message, ScoringResponse)]
      .map(res => AggregateRequest.fromScoringResult(res._1, res._2))
      .to(aggregateWriter.sink)

  def postProcSink: Sink[(Message, ScoringResponse), NotUsed] =
    Flow[(Message, ScoringResponse)]
      .collect {
        // Responses without post-processing commands are dropped. mapConcat then emits one element
        // per command.
        case res if res._2.postProcessingCommands.nonEmpty => res._2.postProcessingCommands
      }
      .mapConcat(identity)
      .to(postProcessingWriter.sink)

  /**
   * The whole listCommands value goes on as one element per response, unlike postProcSink, which
   * flattens.
   */
  def listsSink: Sink[(Message, ScoringResponse), NotUsed] =
    Flow[(Message, ScoringResponse)]
      .map(res => res._2.listCommands)
      .to(listWriter.sink)
}
