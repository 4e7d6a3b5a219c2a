/*
 * Checks when AlertsProtocol raises an alert and how an Alert is built from a ScoringResponse: tag
 * order, subscribers, failed rules and the JSON it leaves out.
 */
package com.valrilix.aml.dm.context.alerts

import com.valrilix.ads.dm.protocol.Message
import com.valrilix.aml.dm.context.alerts.AlertsProtocol.{Alert, FailedRule}
import com.valrilix.aml.dm.engine.{RuleResponse, ScoringResponse, Verdict}
import io.circe.syntax._
import org.junit.Assert._
import org.junit.Test

import java.util.UUID

class AlertsProtocolTest {

  /**
   * Each rule gets a random id and a single subscriber topic named `<name>-topic`.
   */
  private def rule(name: String, verdict: Verdict.Verdict, score: Long, tags: Set[String], error: Option[String] = None) =
    RuleResponse(UUID.randomUUID(), name, None, Seq(s"$name-topic"), verdict, score, Nil, tags, error, None, Set.empty, Nil)

  private def response(verdict: Verdict.Verdict, score: Long, rules: RuleResponse*) =
    ScoringResponse(verdict, score, Nil, None, Set.empty, Nil, Nil, rules)

  /**
   * From these cases: an all-OK response with score 0 and no rule error raises no alert. A non-OK
   * verdict, a positive score, or any rule carrying an error each raise one on their own.
   */
  @Test def alertCriteria(): Unit = {
    assertFalse(AlertsProtocol.matchAlertCriteria(response(Verdict.OK, 0, rule("r", Verdict.OK, 0, Set.empty))))
    assertTrue(AlertsProtocol.matchAlertCriteria(response(Verdict.HOLD, 0)))
    assertTrue(AlertsProtocol.matchAlertCriteria(response(Verdict.OK, 5)))
    assertTrue(AlertsProtocol.matchAlertCriteria(response(Verdict.OK, 0, rule("r", Verdict.OK, 0, Set.empty, Some("boom")))))
  }

  /**
   * The BLOCK rule's tags come before the HOLD rule's, and the OK rule's tags are left out. The
   * rule with an error becomes a FailedRule with score 0 in place of its 70, carrying its verdict
   * name and error text.
   */
  @Test def alertTakesMostSevereTagsFirstAndZeroesFailedRules(): Unit = {
    val alert = Alert(Message(1, "t", "m-1", 0, "UTC", Map.empty), response(Verdict.BLOCK, 150,
      rule("ok", Verdict.OK, 0, Set("ignored")),
      rule("hold", Verdict.HOLD, 50, Set("h")),
      rule("block", Verdict.BLOCK, 100, Set("b")),
      rule("broken", Verdict.HOLD, 70, Set.empty, Some("no field"))))
    assertEquals(List("b", "h"), alert.tags.toList)
    // Subscribers come from every rule, in rule order, whether or not the rule contributed tags.
    assertEquals(Seq("ok-topic", "hold-topic", "block-topic", "broken-topic"), alert.subscribers)
    assertEquals(FailedRule("broken", alert.rules(3).id, 0, "HOLD", Nil, "no field"), alert.rules(3))
    val json = alert.asJson
    assertEquals(Some("no field"), json.hcursor.downField("rules").downN(3).get[String]("error").toOption)
    // A response with no hold time yields no `holdSeconds` key at all in `scoreData`.
    assertTrue(json.hcursor.downField("scoreData").downField("holdSeconds").failed)
  }
}
