/*
 * Supplies circe decoders that turn JSON into the engine's rows, entities, list commands, verdicts
 * and rule or scoring responses, found by implicit lookup. The ListCommand decoder chains the
 * per-command decoders with or: they are tried in list order and the first to succeed wins.
 */
package com.valrilix.aml.dm

import cats.implicits._
import com.valrilix.aml.dm.context.post.processing.PostProcessingCommand
import io.circe.Decoder
import io.circe.generic.semiauto.deriveDecoder

package object engine {

  /**
   * Semiauto derivation expects a JSON object whose keys match the case class field names.
   */
  implicit val listEntityKeyDecoder: Decoder[EntityKey] = deriveDecoder[EntityKey]
  implicit val listEntityRowDecoder: Decoder[EntityRow] = deriveDecoder[EntityRow]
  implicit val listDoubleRowDecoder: Decoder[DoubleRow] = deriveDecoder[DoubleRow]
  implicit val listJsonRowDecoder: Decoder[JsonRow] = deriveDecoder[JsonRow]
  implicit val listEntityDecoder: Decoder[Entity] = deriveDecoder[Entity]

  /**
   * forProductN reads only its named keys and ignores the rest, so {"shift": x} fails the insert,
   * insertExpiring and delete decoders, fails ShiftExpired for lack of ttlUnixTs, and decodes as
   * Shift; an object holding both insert and delete becomes Insert, and input matching nothing
   * reports the error from the deleteSetItem decoder.
   */
  implicit val insertCommandDecoder: Decoder[ListCommand.Insert] =
    Decoder.forProduct1("insert")(ListCommand.Insert.apply)
  implicit val insertExpiringCommandDecoder: Decoder[ListCommand.InsertExpiring] =
    Decoder.forProduct2("insert", "ttlUnixTs")(ListCommand.InsertExpiring.apply)
  implicit val deleteKeyDecoder: Decoder[ListCommand.DeleteKey] =
    Decoder.forProduct1("delete")(ListCommand.DeleteKey.apply)
  implicit val shiftDecoder: Decoder[ListCommand.Shift] =
    Decoder.forProduct1("shift")(ListCommand.Shift.apply)
  implicit val shiftExpiredDecoder: Decoder[ListCommand.ShiftExpired] =
    Decoder.forProduct2("shift", "ttlUnixTs")(ListCommand.ShiftExpired.apply)
  implicit val mergeDecoder: Decoder[ListCommand.MergeJson] =
    Decoder.forProduct1("jsonMerge")(ListCommand.MergeJson.apply)
  implicit val mergeJsonExpiredDecoder: Decoder[ListCommand.MergeJsonExpiring] =
    Decoder.forProduct2("jsonMerge", "ttlUnixTs")(ListCommand.MergeJsonExpiring.apply)
  implicit val setAddDecoder: Decoder[ListCommand.SetAdd] =
    Decoder.forProduct1("addSetItem")(ListCommand.SetAdd.apply)
  implicit val setDeleteDecoder: Decoder[ListCommand.SetDelete] =
    Decoder.forProduct1("deleteSetItem")(ListCommand.SetDelete.apply)
  // Expiring variants come first so that a present ttlUnixTs is not dropped by the plain decoder
  implicit val listCommandDecoder: Decoder[ListCommand] = List[Decoder[ListCommand]](
    insertExpiringCommandDecoder.widen,
    insertCommandDecoder.widen,
    deleteKeyDecoder.widen,
    shiftExpiredDecoder.widen,
    shiftDecoder.widen,
    mergeJsonExpiredDecoder.widen,
    mergeDecoder.widen,
    setAddDecoder.widen,
    setDeleteDecoder.widen
  ).reduceLeft(_ or _)

  /**
   * Decodes a JSON string by matching it against the names of Verdict's values; any other string
   * fails.
   */
  implicit val verdictDecoder: Decoder[Verdict.Verdict] = Decoder.decodeEnumeration(Verdict)
  implicit val postProcessingDecoder: Decoder[PostProcessingCommand] = deriveDecoder[PostProcessingCommand]
  implicit val verdictReasonDecoder: Decoder[VerdictReason] = deriveDecoder[VerdictReason]
  implicit val ruleResponseDecoder: Decoder[RuleResponse] = deriveDecoder[RuleResponse]
  implicit val scoringResponseDecoder: Decoder[ScoringResponse] = deriveDecoder[ScoringResponse]

}
