/*
 * Query templates: %s is replaced with the list's table id by String.format, and each ? is bound
 * when the statement runs.
 */
package com.valrilix.aml.lists.dao.impl.cassandra

object Queries {

  val readDir = "SELECT * FROM versioned_lists_directory"

  val readValues = "SELECT value FROM list_%s WHERE key = ?"

  val readValueTTL = "SELECT value, TTL (value) as ttl FROM list_%s WHERE key = ?"

  val countValues = "SELECT count(*) FROM list_%s"

  val countValuesByToken = "SELECT count(*) FROM list_%s WHERE TOKEN(key) > ? AND TOKEN(key) <= ?"

}
