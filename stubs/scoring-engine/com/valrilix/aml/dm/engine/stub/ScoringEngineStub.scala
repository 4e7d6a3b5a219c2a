/*
 * Akka HTTP decodes each POSTed Message, and score runs both rules on it. The reply carries the
 * highest rule verdict, the summed scores and a Shift adding the amount to the account's row in
 * account-sums. It also carries a review command unless the verdict is OK and a hold time in
 * seconds only for HOLD.
 */
package com.valrilix.aml.dm.engine.stub

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import com.valrilix.ads.dm.protocol.{Message, QwPayloadScheme}
import com.valrilix.aml.dm.conf.Conf
import com.valrilix.aml.dm.context.lists._
import com.valrilix.aml.dm.context.post.processing.PostProcessingCommand
import com.valrilix.aml.dm.engine._
import io.circe.Encoder
import io.circe.generic.semiauto.deriveEncoder

import java.nio.charset.StandardCharsets
import java.util.UUID
import scala.util.{Failure, Success, Try}

/**
 * Stand-in for the scoring engine, another service of this system that no registry serves. Not a
 * rules engine: it answers the decision maker's POST with a ScoringResponse computed from the
 * message by two plain rules, one list command and, for a verdict other than OK, one
 * post-processing command. Started on `app.scoringEngine` by `ScoringEngineStub` (see README).
 */
object ScoringEngineStub {
  val HoldAmount: BigDecimal = 1000
  val BlockAmount: BigDecimal = 10000
  val KnownCurrencies = Set("RUB", "USD", "EUR")
  val AccountSumsList = "account-sums"
  val LargeAmountTopic = "aml-alerts-large-amount"

  implicit val verdictEncoder: Encoder[Verdict.Verdict] = Encoder.encodeEnumeration(Verdict)
  implicit val verdictReasonEncoder: Encoder[VerdictReason] = deriveEncoder[VerdictReason]
  implicit val ruleResponseEncoder: Encoder[RuleResponse] = deriveEncoder[RuleResponse]
  implicit val postProcessingEncoder: Encoder[PostProcessingCommand] = deriveEncoder[PostProcessingCommand]
  implicit val scoringResponseEncoder: Encoder[ScoringResponse] = deriveEncoder[ScoringResponse]

  private def rule(name: String, verdict: Verdict.Verdict, score: Long, error: Option[String] = None,
                   tags: Set[String] = Set.empty, subscribers: Seq[String] = Nil): RuleResponse =
    RuleResponse(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name,
      if (verdict == Verdict.OK) None else Some(score.toInt), subscribers, verdict, score, Nil, tags, error,
      if (verdict == Verdict.HOLD) Some(5) else None, Set.empty, if (verdict == Verdict.OK) Nil else Seq(name))

  def amountRule(message: Message): RuleResponse = Try(QwPayloadScheme.TXN_FROM_AMOUNT(message)) match {
    case Success(Some(amount)) if amount > BlockAmount =>
      rule("amount-limit", Verdict.BLOCK, 100, tags = Set("large-amount"), subscribers = Seq(LargeAmountTopic))
    case Success(Some(amount)) if amount > HoldAmount => rule("amount-limit", Verdict.HOLD, 50, tags = Set("large-amount"))
    case Success(Some(_)) => rule("amount-limit", Verdict.OK, 0)
    case Success(None) => rule("amount-limit", Verdict.OK, 0, Some("TXN_FROM_AMOUNT is absent"))
    case Failure(ex) => rule("amount-limit", Verdict.OK, 0, Some(s"TXN_FROM_AMOUNT is unreadable: ${ex.getMessage}"))
  }

  def currencyRule(message: Message): RuleResponse = QwPayloadScheme.TXN_FROM_CURR(message) match {
    case Some(currency) if !KnownCurrencies.contains(currency) => rule("unknown-currency", Verdict.HOLD, 20, tags = Set("currency"))
    case _ => rule("unknown-currency", Verdict.OK, 0)
  }

  def score(message: Message): ScoringResponse = {
    val results = Seq(amountRule(message), currencyRule(message))
    val verdict = results.map(_.verdict).max
    val listCommands = (for {
      account <- QwPayloadScheme.TXN_FROM_ACCOUNT(message)
      amount <- Try(QwPayloadScheme.TXN_FROM_AMOUNT(message)).toOption.flatten
    } yield ListCommand.Shift(DoubleRow(AccountSumsList, Some(1), account, amount.toDouble))).toList
    val postProcessing =
      if (verdict == Verdict.OK) Nil
      else Seq(PostProcessingCommand("review", Map("messageId" -> message.messageId, "verdict" -> verdict.toString)))
    ScoringResponse(
      verdict,
      results.map(_.score).sum,
      results.filter(_.verdict != Verdict.OK).map(r => VerdictReason(r.name, r.verdictReasonCode)),
      results.flatMap(_.holdInMinutes).maxOption.filter(_ => verdict == Verdict.HOLD).map(_ * 60),
      Set.empty,
      listCommands,
      postProcessing,
      results
    )
  }

  val route: Route = {
    import de.heikoseeberger.akkahttpcirce.FailFastCirceSupport._
    post(entity(as[Message])(message => complete(score(message))))
  }

  def main(args: Array[String]): Unit = {
    implicit val system: ActorSystem = ActorSystem("scoring-engine-stub")
    Http().newServerAt(Conf.scoringEndpoint.host, Conf.scoringEndpoint.port).bind(route)
    println(s"Scoring engine stand-in on ${Conf.scoringEndpoint.host}:${Conf.scoringEndpoint.port}")
  }
}
