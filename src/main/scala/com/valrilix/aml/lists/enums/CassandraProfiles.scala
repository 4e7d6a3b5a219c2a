/*
 * Enumerates six Cassandra profiles, each carrying a string name that toString returns and
 * withName looks up.
 */
package com.valrilix.aml.lists.enums

object CassandraProfiles extends Enumeration {
  type CassandraProfile = Value
  val DDL: Value = Value("ddl")
  val Write: Value = Value("write")
  val Read: Value = Value("read")
  val PlainRead: Value = Value("plain-read")
  val HeavyRead: Value = Value("heavy-read")
  val PlainReadRetry: Value = Value("plain-read-retry")
}
