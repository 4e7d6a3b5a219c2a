/*
 * Turns the optional row from a Cassandra lookup into a typed value by reading its "value" text
 * column as a double, a JSON object, or a JSON map of string to boolean. An absent row gives None.
 * A present row whose text can't be read that way throws CassRowParseException, with the table id
 * and key in the message.
 */
package com.valrilix.aml.lists.dao.impl.cassandra

import com.datastax.oss.driver.api.core.cql.Row
import com.valrilix.aml.lists.exceptions.CassRowParseException
import com.typesafe.scalalogging.StrictLogging
import io.circe.parser.decode
import io.circe.parser.parse
import io.circe.JsonObject

import scala.util.Try

object CassandraRowExtractor extends StrictLogging {

  def extractDoubleValue(queryRes: Option[Row], listTableId: String, key: String): Option[Double] = {
    queryRes.map { x =>
      Try(x.getString("value").toDouble)
        .getOrElse(throw new CassRowParseException(
          s"Can't parse value ${x.getString("value")} to json object (tbl_id: $listTableId, key: $key)")
        )
    }
  }

  def extractJsonValue(queryRes: Option[Row], listTableId: String, key: String): Option[JsonObject] = {
    queryRes.map { x =>
      parse(x.getString("value")) match {
        // Valid JSON that is not an object, such as an array or a number, also falls to the throw,
        // so the get always finds an object.
        case Right(value) if value.isObject => value.asObject.get
        case _ => throw new CassRowParseException(s"Can't parse value ${x.getString("value")} to json object (tbl_id: $listTableId, key: $key). Removing this value and writing new")
      }
    }
  }

  def extractLuaSet(queryRes: Option[Row], listTableId: String, key: String): Option[Map[String, Boolean]] = {
    queryRes.map(x => decodeLuaSet(x.getString("value"), listTableId, key))
  }

  private def decodeLuaSet(data: String, listTableId: String, key: String): Map[String, Boolean] = {
    // For example, {"a":true} decodes to Map(a -> true), while a single non-boolean value fails
    // the whole decode.
    decode[Map[String, Boolean]](data) match {
      case Left(_) => throw new CassRowParseException(
        s"Can't parse value $data to lua set([Map[String, Boolean]]) (tbl_id: $listTableId, key: $key). Removing this value and writing new"
      )
      case Right(value) => value
    }
  }
}
