/*
 * CQL text for adding entries to the versioned lists directory and conditionally removing them.
 */
package com.valrilix.aml.lists.dao.impl.cassandra

object ListsDirectoryQueries {

  val updateListsDirectory =
    "INSERT INTO versioned_lists_directory (name, tbl_id, version) VALUES (?, ?, ?)"

  val deleteListFromListsDirectory =
    "DELETE FROM versioned_lists_directory WHERE name = ? and version = ? IF EXISTS"

}
