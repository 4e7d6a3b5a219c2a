/*
 * Models commands against keyed, versioned lists: entity types name a list, an optional version,
 * and a key and value, and command types wrap them to write, shift, merge JSON, add to or delete
 * from sets, or delete keys and lists. parseCmd turns JSON text into a Command through
 * Command.decodeCommand, which tries each command shape in a fixed order. Write commands reduce
 * their payload to a single string-valued EntityRow and carry a TTL, where an absolute Unix
 * timestamp takes precedence over a relative ttl.
 */
package com.valrilix.aml.lists.domain

import cats.syntax.functor._
import io.circe.generic.extras.Configuration
import io.circe.generic.extras.semiauto.deriveConfiguredDecoder
import io.circe.parser._
import io.circe.syntax._
import io.circe.{Decoder, JsonObject}

import java.time.Instant

package object api {

  sealed trait Entity {
    def list: String

    def version: Option[Int]

    /**
     * Joins list and version with an underscore, a missing version counting as 0: list "a" with
     * version None gives "a_0", with Some(3) gives "a_3".
     */
    def getTblName = list + "_" + listVersion

    def listVersion = version.getOrElse(0)

    def getEntityList = EntityList(list, version)
  }

  case class EntityRow(list: String, version: Option[Int], key: String, value: String)
    extends Entity {
    def toUpdatedEntityRow(newValue: String) = copy(value = newValue)
  }
  case class DoubleRow(list: String, version: Option[Int], key: String, value: Double)
    extends Entity {
    /**
     * The Double is rendered with toString, so 1.5 becomes "1.5".
     */
    def toEntityRow = EntityRow(list, version, key, value.toString)

    def toUpdatedEntityRow(newValue: String) = EntityRow(list, version, key, newValue)
  }
  case class JsonRow(list: String, version: Option[Int], key: String, value: JsonObject)
    extends Entity {
    def toEntityRow = EntityRow(list, version, key, value.asJson.toString)

    def toUpdatedEntityRow(newValue: String) = EntityRow(list, version, key, newValue)
  }
  case class EntityKey(list: String, version: Option[Int], key: String) extends Entity
  case class EntityList(list: String, version: Option[Int]) extends Entity {
    def getVersion: Int = listVersion
  }

  object Command {

    /**
     * withDefaults lets the derived decoders fill parameters that have defaults, such as
     * destinations becoming an empty list, when the JSON omits those fields.
     */
    implicit private val customConfig: Configuration =
      Configuration.default.withDefaults

    implicit private val entityRowDecoder: Decoder[EntityRow] = deriveConfiguredDecoder[EntityRow]
    implicit private val doubleRowDecoder: Decoder[DoubleRow] = deriveConfiguredDecoder[DoubleRow]
    implicit private val jsonRowDecoder: Decoder[JsonRow] = deriveConfiguredDecoder[JsonRow]
    implicit private val entityKeyDecoder: Decoder[EntityKey] = deriveConfiguredDecoder[EntityKey]
    implicit private val entityListDecoder: Decoder[EntityList] = deriveConfiguredDecoder[EntityList]

    // Tries each command decoder in turn, the first one that succeeds wins
    val decodeCommand: Decoder[Command] =
      // DeleteKey and DeleteList both read a "delete" field; DeleteKey comes first and needs a
      // key, so a payload without one falls through to DeleteList. When every decoder fails, `or`
      // reports the error from the last one, SetDelete.
      List[Decoder[Command]](
        deriveConfiguredDecoder[Insert].widen,
        deriveConfiguredDecoder[Shift].widen,
        deriveConfiguredDecoder[DeleteKey].widen,
        deriveConfiguredDecoder[DeleteList].widen,
        deriveConfiguredDecoder[TruncateList].widen,
        deriveConfiguredDecoder[MergeJson].widen,
        deriveConfiguredDecoder[SetAdd].widen,
        deriveConfiguredDecoder[SetDelete].widen
      ).reduceLeft(_ or _)
  }

  sealed trait Command {
    def destinations: List[String]
  }

  sealed trait WriteCommand extends Command {
    def entityRow: EntityRow

    def ttl: Option[Int]

    def ttlUnixTs: Option[Long]
    /**
     * The timestamp is converted to seconds remaining from now: with the current epoch second at
     * 1000 and ttlUnixTs 1600 the result is 600, and a timestamp already past gives zero or a
     * negative number.
     */
    def cassRowTtl: Option[Int] = ttlUnixTs match {
      case Some(t) => Some(WriteCommand.convertTtlUnixTsToTtl(t))
      case None => ttl
    }
  }
  object WriteCommand {
    private def convertTtlUnixTsToTtl(t: Long): Int = (t - Instant.now.getEpochSecond).toInt
  }

  case class Shift(
                    shift: DoubleRow,
                    ttl: Option[Int] = None,
                    ttlUnixTs: Option[Long] = None,
                    destinations: List[String] = List.empty ) extends WriteCommand {
    override def entityRow: EntityRow = shift.toEntityRow

    def withNewValue(newRowValue: Double): Shift =
      // Replaces only the Double value, keeping list, version, key, TTL fields and destinations.
      this.copy(shift = this.shift.copy(value = newRowValue))

    /**
     * The ttl field shows ttl if set, otherwise ttlUnixTs, printed as an Option such as Some(60)
     * or None.
     */
    override def toString: String = s"""{"list": "${shift.list}", "key": "${shift.key}", "value": "${shift.value}", "ttl": "${ttl.orElse(ttlUnixTs)}"}"""
  }
  case class Insert(
                     insert: EntityRow,
                     ttl: Option[Int] = None,
                     ttlUnixTs: Option[Long] = None,
                     destinations: List[String] = List.empty ) extends WriteCommand {
    override def entityRow: EntityRow = insert
  }
  case class DeleteKey(delete: EntityKey, destinations: List[String] = List.empty) extends Command

  case class DeleteList(delete: EntityList, destinations: List[String] = List.empty) extends Command

  case class MergeJson(
                        jsonMerge: JsonRow,
                        ttl: Option[Int] = None,
                        ttlUnixTs: Option[Long] = None,
                        destinations: List[String] = List.empty ) extends WriteCommand {
    override def entityRow: EntityRow = jsonMerge.toEntityRow
    /**
     * Swaps in a new JSON object while keeping list, version, key, TTL fields and destinations.
     */
    def updJsonValue(newJsonValue: JsonObject) = copy(jsonMerge = jsonMerge.copy(value = newJsonValue))
  }

  case class SetAdd(
                     addSetItem: EntityRow,
                     ttl: Option[Int] = None,
                     ttlUnixTs: Option[Long] = None,
                     destinations: List[String] = List.empty ) extends WriteCommand {
    override def entityRow = addSetItem
    def updRowValue(newRowValue: String) = copy(addSetItem = addSetItem.copy(value = newRowValue))
  }

  case class SetDelete(deleteSetItem: EntityRow, destinations: List[String] = List.empty) extends Command

  case class TruncateList(truncate: EntityList, destinations: List[String] = List.empty) extends Command

  case class ParseException(msg: String, cause: Throwable) extends Exception(msg, cause)

  case class DestinationException() extends Exception

  case class ValidationException(msg: String) extends Exception(msg)

  def parseCmd(cmd: String) =
    // Returns Either a circe error or the first Command shape that decoded.
    decode[Command](cmd)(Command.decodeCommand)

  /**
   * Null, empty and whitespace-only strings all give false; any string with a non-blank character
   * gives true.
   */
  def nonEmpty(x: String): Boolean = !Option(x).forall(_.isBlank)
}
