/*
 * Declares how a list ID string is computed from an entity; HashListIdEvaluator implements it.
 */
package com.valrilix.aml.lists.services
import com.valrilix.aml.lists.domain.api.Entity

trait ListIdEvaluator {
  def getListId(entity: Entity): String
}
