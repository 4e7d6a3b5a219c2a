/*
 * Defines the contract for a sink that accepts batches of list commands.
 */
package com.valrilix.aml.dm.context.lists

import akka.NotUsed
import akka.stream.scaladsl.Sink
import com.valrilix.aml.dm.engine.ListCommand

import scala.collection.immutable.Seq

trait ListWriter {
  def sink: Sink[Seq[ListCommand], NotUsed]
}
