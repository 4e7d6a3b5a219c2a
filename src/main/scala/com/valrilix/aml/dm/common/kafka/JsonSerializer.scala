package com.valrilix.aml.dm.common.kafka

import io.circe.Json
import org.apache.kafka.common.serialization.Serializer

class JsonSerializer extends Serializer[Json] {
  /**
   * Compact JSON, encoded in the JVM's default charset.
   */
  override def serialize(topic: String, data: Json): Array[Byte] = data.noSpaces.getBytes
}
