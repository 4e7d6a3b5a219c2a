/*
 * CQL templates for per-list tables. Each %s is filled with a list ID by string formatting before
 * the statement is prepared, and each ? is bound by the driver when the statement runs.
 */
package com.valrilix.aml.lists.dao.impl.cassandra

object ListsQueries {
  val insertIntoList: String = "INSERT INTO list_%s (key, value) VALUES (?, ?)"
  val insertIntoListWithTtl: String = "INSERT INTO list_%s (key, value) VALUES (?, ?) USING TTL ?"
  /**
   * Takes the list ID twice, once for the table name and once for the comment, so formatting needs
   * two arguments.
   */
  val createListTable: String = """CREATE TABLE IF NOT EXISTS list_%s (key TEXT, value TEXT, PRIMARY KEY (key))
                           WITH comment = 'list with ID %s'
                           AND caching = {'keys': 'ALL', 'rows_per_partition': '10000'}
                           AND compaction = { 'class' : 'org.apache.cassandra.db.compaction.LeveledCompactionStrategy' }
                           AND compression = { 'enabled' : false }"""
  val deleteKeyFromList: String = "DELETE FROM list_%s WHERE key = ?"
  val dropListTable: String = "DROP TABLE list_%s"
  val truncateListTable: String = "TRUNCATE TABLE list_%s"
  val readValueFromList: String = "SELECT value FROM list_%s WHERE key = ?"
}
