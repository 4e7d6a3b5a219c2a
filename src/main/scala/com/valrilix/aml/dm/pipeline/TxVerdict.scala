/*
 * Turns a message and its scoring response into a verdict record stamped with the current time,
 * and supplies circe JSON encoders for it.
 */
package com.valrilix.aml.dm.pipeline

import com.valrilix.ads.dm.protocol.Message
import com.valrilix.aml.dm.engine.{ScoringResponse, VerdictReason}
import com.typesafe.scalalogging.StrictLogging
import io.circe.Encoder
import io.circe.generic.semiauto._

case class TxVerdict(
  messageId: String,
  verdict: String,
  unixTimestampMs: Long,
  score: Long,
  holdSeconds: Option[Int],
  extraCodes: Set[Int],
  verdictReasons: Seq[VerdictReason]
)

object TxVerdict extends StrictLogging {
  /**
   * The timestamp is read at construction, so two calls on the same inputs give different times.
   */
  def apply(message: Message, result: ScoringResponse): TxVerdict = new TxVerdict(
    messageId = message.messageId,
    verdict = result.finalVerdict.toString,
    unixTimestampMs = System.currentTimeMillis(),
    score = result.finalScore,
    holdSeconds = result.holdSeconds,
    extraCodes = result.extraCodes,
    verdictReasons = result.verdictReason,
  )

  /**
   * Declared before txVerdictEncoder, which derivation needs already initialised.
   */
  implicit val verdictReasonEncoder: Encoder[VerdictReason] = deriveEncoder[VerdictReason]
  /**
   * A None holdSeconds and an empty extraCodes or verdictReasons are left out of the encoded
   * top-level object.
   */
  implicit val txVerdictEncoder: Encoder[TxVerdict] = deriveEncoder[TxVerdict].mapJson(
    _.dropNullValues.dropEmptyValues
  )
}
