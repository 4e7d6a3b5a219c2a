/*
 * Forwards metric registry events to a MetricRecorder, first turning each registry name into a
 * MetricMetadata by stripping the session name and moving a node address into a "node" tag.
 * Gauges, counters, histograms and timers are updated when added and removed when removed. Add and
 * remove events parse names the same way, so the recorder sees matching metadata for both.
 */
package com.valrilix.ads.cassandra_context.metrics

import com.codahale.metrics._
import MetricsListener._

class MetricsListener(sessionName: String,
                      metricRecorder: MetricRecorder) extends MetricRegistryListener {

  private def parseMetric(name: String): MetricMetadata = MetricMetadata.parseDriverMetric(sessionName, name)

  override def onGaugeAdded(name: String, gauge: Gauge[_]): Unit = {
    val metricName = parseMetric(name)
    metricRecorder.updateGauge(metricName, gauge)
  }

  override def onGaugeRemoved(name: String): Unit = {
    val metricMeta = parseMetric(name)
    metricRecorder.removeGauge(metricMeta)
  }

  override def onCounterAdded(name: String, counter: Counter): Unit = {
    val metricName = parseMetric(name)
    metricRecorder.updateCounter(metricName, counter)
  }

  override def onCounterRemoved(name: String): Unit = {
    val metricMeta = parseMetric(name)
    metricRecorder.removeCounter(metricMeta)
  }

  override def onHistogramAdded(name: String, histogram: Histogram): Unit = {
    val metricMeta = parseMetric(name)
    metricRecorder.updateHistogram(metricMeta, histogram)
  }

  override def onHistogramRemoved(name: String): Unit = {
    val metricMeta = parseMetric(name)
    metricRecorder.removeHistogram(metricMeta)
  }

  /**
   * Meter events are ignored, so meters never reach the recorder.
   */
  override def onMeterAdded(name: String, meter: Meter): Unit = {}

  override def onMeterRemoved(name: String): Unit = {}

  override def onTimerAdded(name: String, timer: Timer): Unit = {
    val metricMeta = parseMetric(name)
    metricRecorder.updateTimer(metricMeta, timer)
  }

  override def onTimerRemoved(name: String): Unit = {
    val metricMeta = parseMetric(name)
    metricRecorder.removeTimer(metricMeta)
  }

}

object MetricsListener {

  case class MetricMetadata(parsedName: String, originalName: String, tags: Map[String, String]) {

    override def toString: String = s"Metric(original=$originalName, parsed=$parsedName, tags=${tags.mkString(",")})"

  }

  object MetricMetadata {

    def parseDriverMetric(sessionName: String, metricName: String): MetricMetadata = {
      // replace strips every occurrence of "<sessionName>.", not only a leading one.
      val metricNameWithoutClusterName = metricName.replace(s"$sessionName.", "")
      // node-level metrics have the form [<prefix>.]nodes.<ip>:<port>.<metric>
      metricNameWithoutClusterName match {
        case s"$prefix.nodes.$ip:$_.$metric" => MetricMetadata(s"$prefix.$metric", metricName, Map("node" -> ip))
        case s"nodes.$ip:$_.$metric" => MetricMetadata(s"$metric", metricName, Map("node" -> ip))
        // Here originalName holds the stripped name, whereas the node cases keep the full registry
        // name.
        case _ => MetricMetadata(s"$metricNameWithoutClusterName", metricNameWithoutClusterName, Map.empty)
      }
    }

  }

}
