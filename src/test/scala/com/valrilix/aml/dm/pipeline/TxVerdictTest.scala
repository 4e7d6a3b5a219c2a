/*
 * Checks TxVerdict's JSON: absent options and empty collections are dropped, and present ones are
 * rendered with their values.
 */
package com.valrilix.aml.dm.pipeline

import com.valrilix.ads.dm.protocol.Message
import com.valrilix.aml.dm.engine.{ScoringResponse, Verdict, VerdictReason}
import io.circe.syntax._
import org.junit.Assert._
import org.junit.Test

class TxVerdictTest {

  @Test def verdictJsonDropsAbsentAndEmptyFields(): Unit = {
    val message = Message(1, "t", "m-1", 0, "UTC", Map.empty)
    val ok = TxVerdict(message, ScoringResponse(Verdict.OK, 0, Nil, None, Set.empty, Nil, Nil, Nil)).asJson
    // With no reasons, hold time or extra codes, only these four keys remain.
    assertEquals(Set("messageId", "verdict", "unixTimestampMs", "score"), ok.asObject.get.keys.toSet)
    // A HOLD carrying a 300-second hold, extra code 4 and a reason with code 7 renders all three
    // fields.
    val hold = TxVerdict(message, ScoringResponse(Verdict.HOLD, 50, Seq(VerdictReason("amount", Some(7))), Some(300), Set(4), Nil, Nil, Nil)).asJson
    assertEquals(Some("HOLD"), hold.hcursor.get[String]("verdict").toOption)
    assertEquals(Some(300), hold.hcursor.get[Int]("holdSeconds").toOption)
    assertEquals(Some(List(4)), hold.hcursor.get[List[Int]]("extraCodes").toOption)
    assertEquals(Some(7), hold.hcursor.downField("verdictReasons").downArray.get[Int]("code").toOption)
  }
}
