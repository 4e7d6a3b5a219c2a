/*
 * Defines circe JSON encoders for list commands and the row and key types they carry. Each command
 * encodes as an object keyed by its operation name, and the expiring variants add a "ttlUnixTs"
 * field. The generic ListCommand encoder picks the matching per-command encoder.
 */
package com.valrilix.aml.dm.context

import com.valrilix.aml.dm.engine.ListCommand.{DeleteKey, Insert, InsertExpiring, MergeJson, MergeJsonExpiring, SetAdd, SetDelete, Shift, ShiftExpired}
import com.valrilix.aml.dm.engine.{DoubleRow, EntityKey, EntityRow, JsonRow, ListCommand}
import io.circe.Encoder
import io.circe.generic.semiauto._
import io.circe.syntax._

package object lists {
  /**
   * Derived encoders write every case-class field under its own name.
   */
  implicit val entityRowEncoder: Encoder[EntityRow] = deriveEncoder[EntityRow]
  implicit val entityKeyEncoder: Encoder[EntityKey] = deriveEncoder[EntityKey]
  implicit val doubleRowEncoder: Encoder[DoubleRow] = deriveEncoder[DoubleRow]
  implicit val jsonRowEncoder: Encoder[JsonRow] = deriveEncoder[JsonRow]

  implicit val insertCommandEncoder: Encoder[Insert] = Encoder.forProduct1("insert")(e => e.entity)
  /**
   * The expiring form reuses the "insert" key, so only the extra field tells it apart, e.g.
   * {"insert": …, "ttlUnixTs": 100}.
   */
  implicit val insertExpiringCommandEncoder: Encoder[InsertExpiring] = Encoder
    .forProduct2("insert", "ttlUnixTs")(e => (e.entity, e.ttlUnixTs))
  implicit val deleteKeyEncoder: Encoder[DeleteKey] = Encoder.forProduct1("delete")(_.entity)
  implicit val shiftEncoder: Encoder[Shift] = Encoder.forProduct1("shift")(e => e.entity)
  implicit val shiftExpiredEncoder: Encoder[ShiftExpired] = Encoder.forProduct2("shift", "ttlUnixTs")(e =>
    (e.entity, e.ttlUnixTs))
  implicit val mergeEncoder: Encoder[MergeJson] = Encoder.forProduct1("jsonMerge")(_.entity)
  implicit val mergeJsonExpiredEncoder: Encoder[MergeJsonExpiring] = Encoder
    .forProduct2("jsonMerge", "ttlUnixTs")(e => (e.entity, e.ttlUnixTs))
  implicit val setAddEncoder: Encoder[SetAdd] = Encoder.forProduct1("addSetItem")(_.entity)
  implicit val setDeleteEncoder: Encoder[SetDelete] = Encoder.forProduct1("deleteSetItem")(_.entity)

  /**
   * Matching on the concrete subtype means a value typed as ListCommand encodes the same as its
   * specific type.
   */
  implicit val commandEncoder: Encoder[ListCommand] = Encoder.instance {
    case e @ Insert(_) => e.asJson
    case e @ InsertExpiring(_, _) => e.asJson
    case e @ DeleteKey(_) => e.asJson
    case e @ Shift(_) => e.asJson
    case e @ ShiftExpired(_, _) => e.asJson
    case e @ MergeJson(_) => e.asJson
    case e @ MergeJsonExpiring(_, _) => e.asJson
    case e @ SetAdd(_) => e.asJson
    case e @ SetDelete(_) => e.asJson
  }
}
