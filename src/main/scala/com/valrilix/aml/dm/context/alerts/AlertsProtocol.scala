/*
 * Builds an alert record and its JSON form from a message and its scoring response. Alert.apply
 * turns each rule result into a successful or failed rule and gathers tags, subscribers and score
 * data. matchAlertCriteria decides whether a response needs an alert at all.
 */
package com.valrilix.aml.dm.context.alerts

import com.valrilix.ads.dm.protocol.Message
import com.valrilix.aml.dm.engine._
import io.circe.generic.auto._
import io.circe.generic.semiauto.deriveEncoder
import io.circe.syntax.EncoderOps
import io.circe.{Encoder, Json}

import java.util.UUID
import scala.collection.mutable

object AlertsProtocol {

  sealed trait Rule {
    def name: String
    def id: String
    def score: Long
    def verdict: String
    def comments: Seq[String]
  }

  object Rule {
    /**
     * Each subtype uses its own derived encoder, so the JSON holds the rule's fields directly with
     * no wrapper naming the subtype.
     */
    implicit val encoder: Encoder[Rule] = Encoder.instance[Rule] {
      case r: SuccessfulRule => r.asJson
      case r: FailedRule => r.asJson
    }
  }

  case class SuccessfulRule(
    name: String,
    id: String,
    score: Long,
    verdict: String,
    comments: Seq[String]
  ) extends Rule
  case class FailedRule(
    name: String,
    id: String,
    score: Long,
    verdict: String,
    comments: Seq[String],
    error: String
  ) extends Rule

  case class ScoreData(
    holdSeconds: Option[Int],
    extraCodes: Option[Iterable[Int]],
    verdictReasonCodes: Seq[VerdictReason]
  )

  case class Alert(
    alertId: String,
    messageId: String,
    orgId: Int,
    messageTypeId: String,
    unixTimestampMs: Long,
    messagePayload: Map[String, Json],
    rules: Seq[Rule],
    tags: mutable.LinkedHashSet[String],
    score: Long,
    verdict: String,
    subscribers: Seq[String],
    scoreData: ScoreData
  )

  object Alert {
    def apply(message: Message, result: ScoringResponse): Alert = {
      val rules: Seq[Rule] = result.results.map { r =>
        r.error match {
          // A rule that reported an error is recorded with score 0, whatever score it returned.
          case Some(error) => FailedRule(r.name, r.id.toString, 0, r.verdict.toString, r.comments, error)
          case None => SuccessfulRule(r.name, r.id.toString, r.score, r.verdict.toString, r.comments)
        }
      }
      val proxyData: ScoreData = ScoreData(
        result.holdSeconds,
        iterableToSetOpt(result.extraCodes),
        result.verdictReason
      )
      // tags of the most severe rules come first
      val tags = mutable.LinkedHashSet.from(
        result.results.filter(tagFilter)
          .sortBy(r => (r.verdict, r.score))
          .reverse.flatMap(_.tags)
      )
      new Alert(
        UUID.randomUUID().toString,
        message.messageId,
        message.orgId,
        message.messageTypeId,
        System.currentTimeMillis(),
        message.payload,
        rules,
        tags,
        result.finalScore,
        result.finalVerdict.toString,
        result.results.flatMap(_.subscribers),
        proxyData
      )
    }

    /**
     * Dropping nulls removes absent options, such as extraCodes when empty, from the output.
     */
    implicit val scoreDataEncoder: Encoder[ScoreData] = deriveEncoder[ScoreData].mapJson(_.deepDropNullValues)

    implicit val alertEncoder: Encoder[Alert] = deriveEncoder[Alert].mapJson(_.deepDropNullValues)
  }

  /**
   * For example, an OK verdict with score 0 still matches if one rule failed.
   */
  def matchAlertCriteria(result: ScoringResponse): Boolean = {
    result.finalVerdict != Verdict.OK || result.finalScore > 0 ||
      result.results.exists(_.error.nonEmpty)
  }

  def tagFilter(r: RuleResponse): Boolean = {
    r.verdict != Verdict.OK || r.score > 0
  }

  private def iterableToSetOpt[T: Ordering](it: Iterable[T]): Option[Iterable[T]] = {
    // Duplicate codes collapse, and an empty input gives None.
    val set = Set.from(it)
    if (set.isEmpty) None else Some(set)
  }

}
