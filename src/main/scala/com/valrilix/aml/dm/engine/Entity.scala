/*
 * Models entries addressed by list, optional version and key, where the four case classes differ
 * only in the value they carry: none, text, number or JSON.
 */
package com.valrilix.aml.dm.engine

import io.circe.Json

sealed trait Entity {
    def list: String

    def version: Option[Int]

    def key: String

}

case class EntityRow(list: String, version: Option[Int], key: String, value: String) extends Entity
/**
 * Carries the address alone, with no value.
 */
case class EntityKey(list: String, version: Option[Int], key: String) extends Entity
case class DoubleRow(list: String, version: Option[Int], key: String, value: Double) extends Entity
case class JsonRow(list: String, version: Option[Int], key: String, value: Json) extends Entity
