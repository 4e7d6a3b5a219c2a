/*
 * Reads named fields from a Message's payload, with one function value per key; each gives None
 * when the key is absent or asString yields None. Amounts and the rate become exact BigDecimals
 * and TRM_TYPE becomes an Int, so malformed numeric text throws rather than giving None.
 */
package com.valrilix.ads.dm.protocol

object QwPayloadScheme {

  /**
   * Unlike the others a present key always gives Some: a string value as it is, any other value
   * as its JSON text.
   */
  val TXN_FROM_PRV_ID: Message ⇒ Option[String] = (x) ⇒ {
    x.payload.get("TXN_FROM_PRV_ID").map(id ⇒ id.asString.getOrElse(id.toString))
  }

  /**
   * Unlike TXN_FROM_PRV_ID, a present key whose value asString rejects still gives None here.
   */
  val TXN_TO_PRV_ID: Message ⇒ Option[String] = (x) ⇒ x.payload.get("TXN_TO_PRV_ID").flatMap(_.asString)

  val TXN_TO_AGT_ID: Message ⇒ Option[String] = (x) ⇒ x.payload.get("TXN_TO_AGT_ID").flatMap(_.asString)

  val TXN_FROM_AGT_ID: Message ⇒ Option[String] = (x) ⇒ x.payload.get("TXN_FROM_AGT_ID").flatMap(_.asString)

  /**
   * BigDecimal.exact keeps every digit and the text's scale, so "10.50" stays 10.50 rather than
   * 10.5; "ten" throws NumberFormatException.
   */
  val TXN_FROM_AMOUNT: Message ⇒ Option[BigDecimal] = (x) ⇒ x.payload.get("TXN_FROM_AMOUNT").flatMap(_.asString).map(s ⇒ BigDecimal.exact(s))

  val TXN_FROM_CURR: Message ⇒ Option[String] = (x) ⇒ x.payload.get("TXN_FROM_CURR").flatMap(_.asString)

  val TXN_TO_AMOUNT: Message ⇒ Option[BigDecimal] = (x) ⇒ x.payload.get("TXN_TO_AMOUNT").flatMap(_.asString).map(s ⇒ BigDecimal.exact(s))

  val TXN_TO_CURR: Message ⇒ Option[String] = (x) ⇒ x.payload.get("TXN_TO_CURR").flatMap(_.asString)

  val TXN_CUR_RATE: Message ⇒ Option[BigDecimal] = (x) ⇒ x.payload.get("TXN_CUR_RATE").flatMap(_.asString).map(s ⇒ BigDecimal.exact(s))

  val CLIENT_SOFTWARE: Message ⇒ Option[String] = (x) ⇒ x.payload.get("CLIENT_SOFTWARE").flatMap(_.asString)

  val acquiring_card_masked_pan: Message ⇒ Option[String] = (x) ⇒ x.payload.get("acquiring_card_masked_pan").flatMap(_.asString)

  val account1: Message ⇒ Option[String] = (x) ⇒ x.payload.get("account1").flatMap(_.asString)

  val TXN_COMMENT: Message ⇒ Option[String] = (x) ⇒ x.payload.get("TXN_COMMENT").flatMap(_.asString)

  val TXN_FROM_ACCOUNT: Message ⇒ Option[String] = (x) ⇒ x.payload.get("TXN_FROM_ACCOUNT").flatMap(_.asString)

  val oauth_client_id: Message ⇒ Option[String] =  (x) ⇒ x.payload.get("oauth_client_id").flatMap(_.asString)

  /**
   * toInt takes only whole decimal text within Int range: "3" gives Some(3), while "3.0" or
   * "3000000000" throws NumberFormatException.
   */
  val TRM_TYPE: Message ⇒ Option[Int] = (x) ⇒ x.payload.get("TRM_TYPE").flatMap(_.asString.map(s ⇒ s.toInt))

}
