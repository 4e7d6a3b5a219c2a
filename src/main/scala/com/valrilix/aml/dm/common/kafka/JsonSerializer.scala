/*
 * Turns circe Json record values into compact UTF-8 bytes for a Kafka producer, ignoring the topic
 * name.
 */
package com.valrilix.aml.dm.common.kafka

import java.nio.charset.StandardCharsets

import io.circe.Json
import org.apache.kafka.common.serialization.Serializer

/**
 * For example, a value printed as {"a": 1} is sent as the 7 bytes of {"a":1}.
 */
class JsonSerializer extends Serializer[Json] {
  /**
   * Compact JSON, encoded in UTF-8.
   */
  override def serialize(topic: String, data: Json): Array[Byte] = data.noSpaces.getBytes(StandardCharsets.UTF_8)
}
