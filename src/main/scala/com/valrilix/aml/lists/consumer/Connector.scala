/*
 * Builds Alpakka Kafka consumer pieces from the actor system's configuration. It provides a
 * committable source subscribed to one topic and committer settings with a chosen batch size.
 */
package com.valrilix.aml.lists.consumer

import akka.actor.ActorSystem
import akka.kafka.ConsumerMessage.CommittableMessage
import akka.kafka.scaladsl.Consumer.Control
import akka.kafka.{CommitterSettings, ConsumerSettings, Subscriptions}
import akka.stream.scaladsl.Source
import org.apache.kafka.common.serialization.Deserializer

object Connector {
  def getCommittableSource[K, V](topic: String,
                                 keyDeserializer: Deserializer[K],
                                 valueDeserializer: Deserializer[V])
                                (implicit system: ActorSystem): Source[CommittableMessage[K, V], Control] = {

    // Other consumer settings come from the actor system config and use the given deserializers.
    val consumerSettings = ConsumerSettings(system, keyDeserializer, valueDeserializer)
    val subscription = Subscriptions.topics(topic)
    akka.kafka.scaladsl.Consumer.committableSource(consumerSettings, subscription)
  }

  def getCommitterSettings(batchSize: Long)(implicit system: ActorSystem): CommitterSettings =
    // Committer defaults come from the actor system config, with only the maximum batch size
    // replaced.
    CommitterSettings(system).withMaxBatch(batchSize)

}
