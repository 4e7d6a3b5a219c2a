/*
 * Defines a Kamon error counter, a tag set marking the writer type, and a details tag name.
 */
package com.valrilix.aml.dm.metrics

import kamon.Kamon
import kamon.tag.TagSet

object Metrics {

  val ERRORS_COUNTER = Kamon.counter("ads_dm_errors")

  final val writerErrorTypeTag = TagSet.of("type", "writer")

  final val detailsTagName = "details"
}
