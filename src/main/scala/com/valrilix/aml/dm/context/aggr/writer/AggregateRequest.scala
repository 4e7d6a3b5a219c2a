/*
 * Joins a scored message's identity, timing and payload with the labels and final verdict from its
 * scoring response into one record that circe can encode as JSON.
 */
package com.valrilix.aml.dm.context.aggr.writer

import com.valrilix.ads.dm.protocol.Message
import com.valrilix.aml.dm.engine.ScoringResponse
import io.circe.{Encoder, Json}
import io.circe.generic.semiauto._

case class AggregateRequest(
  orgId: Int,
  messageTypeId: String,
  messageId: String,
  unixTimestampMs: Long,
  timezoneId: String,
  payload: Map[String, Json],
  labels: Set[String],
  verdict: String
)

object AggregateRequest {
  /**
   * The derived encoder uses the case-class field names as JSON keys.
   */
  implicit val aggregateRequestEncoder: Encoder[AggregateRequest] = deriveEncoder[AggregateRequest]

  /**
   * Labels from every result are merged into one set, so repeats collapse; the verdict is kept as
   * its string form.
   */
  def fromScoringResult(message: Message, result: ScoringResponse): AggregateRequest = AggregateRequest(
    orgId = message.orgId,
    messageTypeId = message.messageTypeId,
    messageId = message.messageId,
    unixTimestampMs = message.unixTimestampMs,
    timezoneId = message.timezoneId,
    payload = message.payload,
    labels = result.results.flatMap(_.labels).toSet,
    verdict = result.finalVerdict.toString
  )
}
