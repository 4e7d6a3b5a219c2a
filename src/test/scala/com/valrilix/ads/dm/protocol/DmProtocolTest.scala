/*
 * Checks DmProtocol.parse on both the new and the legacy input format. It also checks that a
 * message missing a field is rejected, and that QwPayloadScheme's typed readers take payload
 * values or give None.
 */
package com.valrilix.ads.dm.protocol

import io.circe.Json
import io.circe.parser.parse
import org.junit.Assert._
import org.junit.Test

class DmProtocolTest {

  /**
   * A malformed JSON literal throws here, so a typo in the test fails loudly instead of being
   * treated as a parse result.
   */
  private def json(s: String): Json = parse(s).fold(throw _, identity)

  @Test def newFormatIsParsed(): Unit = {
    // A new-format message is decoded field for field.
    val message = DmProtocol.parse(json(
      """{"organizationId":7,"messageTypeId":"payment","messageId":"m-1","messageDateTime":1765000000000,
        |"messageTimeZone":"UTC","payload":{"TXN_FROM_AMOUNT":"12.50"}}""".stripMargin)).fold(throw _, identity)
    // Payload values are kept as raw JSON; here "12.50" stays a JSON string.
    assertEquals(Message(7, "payment", "m-1", 1765000000000L, "UTC", Map("TXN_FROM_AMOUNT" -> Json.fromString("12.50"))), message)
    assertEquals(7, message.orgId)
    assertEquals(1765000000000L, message.unixTimestampMs)
    assertEquals("UTC", message.timezoneId)
  }

  /**
   * In the legacy format, orgId comes from DmProtocol.orgIdStub, channelId becomes messageTypeId,
   * and txId becomes messageId. The timezone is DmProtocol.oldFormatTimezoneId, and the
   * transaction object becomes the payload; customerId has no field in Message.
   */
  @Test def legacyFormatIsMappedToAMessage(): Unit = {
    val message = DmProtocol.parse(json("""{"customerId":"c1","channelId":"web","txId":"tx-1","transaction":{"a":"b"}}"""))
      .fold(throw _, identity)
    assertEquals((DmProtocol.orgIdStub, "web", "tx-1", DmProtocol.oldFormatTimezoneId, Map("a" -> Json.fromString("b"))),
      (message.orgId, message.messageTypeId, message.messageId, message.timezoneId, message.payload))
  }

  /**
   * The first input lacks only `payload`, and that alone is enough for a Left.
   */
  @Test def aMessageMissingAFieldFails(): Unit = {
    assertTrue(DmProtocol.parse(json(
      """{"organizationId":7,"messageTypeId":"payment","messageId":"m-1","messageDateTime":1,"messageTimeZone":"UTC"}""")).isLeft)
    // a legacy message whose transaction is not an object is neither format
    assertTrue(DmProtocol.parse(json("""{"customerId":"c1","channelId":"web","txId":"tx-1","transaction":[1]}""")).isLeft)
  }

  /**
   * The readers convert payload strings: "100.25" becomes a BigDecimal, "3" becomes an Int, and
   * "prv-1" stays a String. Keys absent from the payload give None.
   */
  @Test def payloadFieldsAreReadOrAbsent(): Unit = {
    val message = Message(1, "t", "m", 0, "UTC", Map("TXN_FROM_AMOUNT" -> Json.fromString("100.25"), "TRM_TYPE" -> Json.fromString("3"),
      "TXN_FROM_PRV_ID" -> Json.fromString("prv-1")))
    assertEquals(Some(BigDecimal("100.25")), QwPayloadScheme.TXN_FROM_AMOUNT(message))
    assertEquals(Some(3), QwPayloadScheme.TRM_TYPE(message))
    assertEquals(Some("prv-1"), QwPayloadScheme.TXN_FROM_PRV_ID(message))
    assertEquals(None, QwPayloadScheme.TXN_TO_AMOUNT(message))
    assertEquals(None, QwPayloadScheme.TXN_FROM_CURR(message))
  }
}
