/*
 * Derives a list ID from an entity by hashing its list's table name with FNV-1a 64-bit and writing
 * it in hexadecimal.
 */
package com.valrilix.aml.lists.services

import com.philipsoutham.hash.FNV
import com.valrilix.aml.lists.domain.api.Entity

/**
  *The HashListIdEvaluator calculates hash from list.getTblName
  */

class HashListIdEvaluator extends ListIdEvaluator {
  override def getListId(entity: Entity): String = {

    // This one list name, read from entity.list rather than the table name, gets a fixed ID
    // instead of a hash.
    if(entity.list=="lists:default:qiwi:wallet:masterdata_old") "4f9cbbc0fe3067e6"
    else FNV.hash64a(entity.getEntityList.getTblName.getBytes).toString(16)
  }
}
