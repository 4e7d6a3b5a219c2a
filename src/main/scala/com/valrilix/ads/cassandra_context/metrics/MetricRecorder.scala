/*
 * Contract for a destination of driver metrics. Each of the four Dropwizard kinds has an update
 * that starts mirroring a metric and a remove that drops it, both keyed by MetricMetadata.
 * KamonCassMetricRecorder implements it.
 */
package com.valrilix.ads.cassandra_context.metrics

import com.codahale.metrics
import com.codahale.metrics.Gauge
import com.valrilix.ads.cassandra_context.metrics.MetricsListener.MetricMetadata

/**
  * Интерфейс записи метрик в назначение
  */
trait MetricRecorder {

  def updateGauge(metricName: MetricMetadata, gauge: Gauge[_]): Unit

  def updateCounter(metricName: MetricMetadata, counter: metrics.Counter): Unit

  def updateTimer(metricName: MetricMetadata, timer: metrics.Timer): Unit

  def updateHistogram(metricName: MetricMetadata, histogram: metrics.Histogram): Unit

  def removeGauge(metricName: MetricMetadata): Unit

  def removeCounter(metricName: MetricMetadata): Unit

  def removeTimer(metricName: MetricMetadata): Unit

  def removeHistogram(metricName: MetricMetadata): Unit
}

object MetricRecorder {

}
