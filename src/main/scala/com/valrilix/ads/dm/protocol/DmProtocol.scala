package com.valrilix.ads.dm.protocol

import java.time.Instant

import io.circe.Json
import io.circe.optics.JsonPath._

//noinspection TypeAnnotation
/**
  * Data forwarding protocol dedicated classes.
  */
object DmProtocol {

  /**
    * To comply with legacy TX format
    */
  final val orgIdStub = -1
  final val oldFormatTimezoneId = "Europe/Moscow"

  /**
    * Message with missing fields is no option in data forwarding.
    *
    * @param message missing field
    */
  case class MissingFieldException(message: String)
    extends Exception(message)

  /**
    * Returns [[Message]] wrapped in [[Right]]
    * or [[Left]] wrapping [[MissingFieldException]] if required fields are empty.
    *
    * @see [[Message]]
    */
  def parse(json: Json): Either[MissingFieldException, Message] =
    // The old format is tried first, so JSON holding all four legacy fields is read that way even
    // if it also decodes as Message. When both fail, only the new-format error is returned.
    parseTxOldFormat(json) orElse parseNewFormat(json)

  private def parseNewFormat(json: Json): Either[MissingFieldException, Message] = {
    json.as[Message] match {
      // Any decoding failure, including a wrong field type, is reported as MissingFieldException.
      case Left(ex)  => Left(MissingFieldException(ex.getMessage))
      case Right(v)  => Right(v)
    }
  }

  /**
   * Stops at the first absent field, so the error names only that one.
   */
  private def parseTxOldFormat(json: Json): Either[MissingFieldException, Message] = for {
    messageDomain <- customerId(json).toEither("no messageDomain")
    messageType   <- channelId(json).toEither("no messageTypeId")
    id            <- txId(json).toEither("no messageId")
    payload       <- transaction(json).toEither("no payload")

  } yield Message(
    organizationId    = orgIdStub, //TODO: do not hardcode it
    messageTypeId     = messageType,
    messageId         = id,
    messageDateTime   = Instant.now.toEpochMilli, //TODO: should be provided from transaction fields
    messageTimeZone   = oldFormatTimezoneId,
    payload           = payload
  )

  /**
   * Numeric or other non-string values read as absent.
   */
  private val customerId  = root.customerId.string.getOption
  private val channelId   = root.channelId.string.getOption
  private val txId        = root.txId.string.getOption
  /**
   * The payload must be a JSON object; an array or scalar reads as absent.
   */
  private val transaction = root.transaction.as[Map[String,Json]].getOption

  private implicit class OptionalFieldToEither[T](option: Option[T]) {
    def toEither(message: String): Either[MissingFieldException, T] = option match {
      case None    => Left(MissingFieldException(message))
      case Some(v) => Right(v)
    }
  }
}
