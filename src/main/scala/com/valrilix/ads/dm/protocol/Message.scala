package com.valrilix.ads.dm.protocol

import io.circe.generic.semiauto.{deriveDecoder, deriveEncoder}
import io.circe.{Decoder, Encoder, Json}

/**
 * A message to score: the new format's fields, which the legacy format is also mapped to.
 */
case class Message(
  organizationId: Int,
  messageTypeId: String,
  messageId: String,
  messageDateTime: Long,
  messageTimeZone: String,
  payload: Map[String, Json]
) {
  def orgId: Int = organizationId

  def unixTimestampMs: Long = messageDateTime

  def timezoneId: String = messageTimeZone
}

object Message {
  implicit val messageDecoder: Decoder[Message] = deriveDecoder[Message]
  implicit val messageEncoder: Encoder[Message] = deriveEncoder[Message]
}
