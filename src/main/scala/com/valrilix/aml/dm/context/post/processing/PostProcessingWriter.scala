/*
 * Declares a sink that takes single post-processing commands rather than batches.
 */
package com.valrilix.aml.dm.context.post.processing

import akka.NotUsed
import akka.stream.scaladsl.Sink
trait PostProcessingWriter {
  def sink: Sink[PostProcessingCommand, NotUsed]
}
