/*
 * Declares a closed family of commands, each carrying one payload whose type refines Entity; the
 * expiring variants add an Int ttlUnixTs beside the same payload.
 */
package com.valrilix.aml.dm.engine

/**
 * Sealed, so matches over these cases get exhaustiveness checking.
 */
sealed trait ListCommand {
  def entity: Entity

}

object ListCommand {

  case class Insert(entity: EntityRow) extends ListCommand
  case class InsertExpiring(entity: EntityRow, ttlUnixTs: Int) extends ListCommand

  case class DeleteKey(entity: EntityKey) extends ListCommand

  case class Shift(entity: DoubleRow) extends ListCommand
  case class ShiftExpired(entity: DoubleRow, ttlUnixTs: Int) extends ListCommand

  case class MergeJson(entity: JsonRow) extends ListCommand
  case class MergeJsonExpiring(entity: JsonRow, ttlUnixTs: Int) extends ListCommand

  case class SetAdd(entity: EntityRow) extends ListCommand
  case class SetDelete(entity: EntityRow) extends ListCommand

}
