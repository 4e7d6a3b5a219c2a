/*
 * Mirrors Dropwizard driver metrics into Kamon instruments that refresh themselves on a fixed
 * interval. Each recorder method picks the implicit RecordedMetric for the metric's type. That
 * instance builds the Kamon instrument from parsedName and the metadata's tags. It then registers
 * an auto-update that reads the Dropwizard metric on every interval. Removal rebuilds the same
 * name and tags and removes that instrument.
 */
package com.valrilix.ads.cassandra_context.metrics

import java.time.Duration

import com.codahale.metrics
import com.codahale.metrics.Metric
import com.valrilix.ads.cassandra_context.metrics.MetricsListener.MetricMetadata
import com.typesafe.scalalogging.StrictLogging
import kamon.Kamon
import kamon.tag.TagSet
import org.HdrHistogram

import scala.concurrent.duration._
import scala.jdk.CollectionConverters._
import scala.jdk.DurationConverters._
import scala.util.{Failure, Success, Try}

/**
 * This interval is passed to every auto-update the recorder registers.
 */
class KamonCassMetricRecorder(autoUpdateMetricInterval: java.time.Duration) extends MetricRecorder {

  override def updateGauge(metricName: MetricMetadata, gauge: metrics.Gauge[_]): Unit =
    // implicitly resolves to the matching implicit val in the companion object, which is in
    // RecordedMetric's implicit scope.
    implicitly[KamonCassMetricRecorder.RecordedMetric[metrics.Gauge[_]]].update(metricName, gauge, autoUpdateMetricInterval)

  override def updateCounter(metricName: MetricMetadata, counter: metrics.Counter): Unit =
    implicitly[KamonCassMetricRecorder.RecordedMetric[metrics.Counter]].update(metricName, counter, autoUpdateMetricInterval)

  override def updateTimer(metricName: MetricMetadata, timer: metrics.Timer): Unit =
    implicitly[KamonCassMetricRecorder.RecordedMetric[metrics.Timer]].update(metricName, timer, autoUpdateMetricInterval)

  override def updateHistogram(metricName: MetricMetadata, histogram: metrics.Histogram): Unit =
    implicitly[KamonCassMetricRecorder.RecordedMetric[metrics.Histogram]].update(metricName, histogram, autoUpdateMetricInterval)

  override def removeGauge(metricName: MetricMetadata): Unit = implicitly[KamonCassMetricRecorder.RecordedMetric[metrics.Gauge[_]]].remove(metricName)

  override def removeCounter(metricName: MetricMetadata): Unit = implicitly[KamonCassMetricRecorder.RecordedMetric[metrics.Counter]].remove(metricName)

  override def removeTimer(metricName: MetricMetadata): Unit = implicitly[KamonCassMetricRecorder.RecordedMetric[metrics.Timer]].remove(metricName)

  override def removeHistogram(metricName: MetricMetadata): Unit = implicitly[KamonCassMetricRecorder.RecordedMetric[metrics.Histogram]].remove(metricName)
}

object KamonCassMetricRecorder extends StrictLogging {
  /**
   * Type class tying a Dropwizard metric type to the Kamon instrument type that mirrors it.
   */
  trait RecordedMetric[OuterMetricType <: Metric] {
    type InnerMetricType <: kamon.metric.Instrument[_, _]

    /**
     * Because instance rebuilds the instrument from the same name and tags, this removes the one
     * that update registered.
     */
    final def remove(metricMetadata: MetricMetadata): Unit = instance(metricMetadata).remove()

    def instance(metricMetadata: MetricMetadata): InnerMetricType

    def update(metricMetadata: MetricMetadata, metric: OuterMetricType, interval: java.time.Duration): Unit
  }

  implicit val counter: RecordedMetric[metrics.Counter] = new RecordedMetric[metrics.Counter] {
    override type InnerMetricType = kamon.metric.Counter

    override def instance(metricMetadata: MetricMetadata): kamon.metric.Counter =
      Kamon.counter(metricMetadata.parsedName).withTags(TagSet.from(metricMetadata.tags))

    override def update(metricMetadata: MetricMetadata, metric: com.codahale.metrics.Counter, interval: Duration): Unit =
      // Counter.delta keeps the previous reading, so each tick adds only the growth of the
      // cumulative count; e.g. counts 10 then 14 add 4.
      instance(metricMetadata).autoUpdate(kamon.metric.Counter.delta(() => metric.getCount), interval)
  }
  implicit val gauge: RecordedMetric[metrics.Gauge[_]] = new RecordedMetric[metrics.Gauge[_]] {
    override type InnerMetricType = kamon.metric.Gauge

    override def instance(metricMetadata: MetricMetadata): kamon.metric.Gauge =
      Kamon.gauge(metricMetadata.parsedName).withTags(TagSet.from(metricMetadata.tags))

    override def update(metricMetadata: MetricMetadata, metric: com.codahale.metrics.Gauge[_], interval: Duration): Unit =
      // Read on each tick; a Number is stored as a double, e.g. an Integer 7 becomes 7.0, and any
      // other value leaves the gauge unchanged.
      instance(metricMetadata).autoUpdate(kamonGauge => metric.getValue match {
        case num: Number => kamonGauge.update(num.doubleValue()); ()
        case _ =>
      }, interval)
  }
  implicit val histogram: RecordedMetric[metrics.Histogram] = new RecordedMetric[metrics.Histogram] {
    override type InnerMetricType = kamon.metric.Histogram

    override def instance(metricMetadata: MetricMetadata): kamon.metric.Histogram =
      Kamon.histogram(metricMetadata.parsedName).withTags(TagSet.from(metricMetadata.tags))

    override def update(metricMetadata: MetricMetadata, metric: com.codahale.metrics.Histogram, interval: Duration): Unit =
      instance(metricMetadata).autoUpdate(
        kamonHistogram => {
          // Each tick records every value in the snapshot taken at that moment, copied to an array
          // first.
          Array.from(metric.getSnapshot.getValues).foreach(kamonHistogram.record)
        },
        interval
      )
  }
  implicit val timer: RecordedMetric[metrics.Timer] = new RecordedMetric[metrics.Timer] {
    override type InnerMetricType = kamon.metric.Timer

    override def instance(metricMetadata: MetricMetadata): kamon.metric.Timer =
      Kamon.timer(metricMetadata.parsedName).withTags(TagSet.from(metricMetadata.tags))

    override def update(metricMetadata: MetricMetadata, metric: com.codahale.metrics.Timer, interval: Duration): Unit = {
      logger.trace("update timer {}", metricMetadata)
      instance(metricMetadata).autoUpdate(
        kamonTimer => {
          val snapshot = metric.getSnapshot

          // The first path records the raw snapshot values; the fallback is tried only if this
          // throws.
          Try {
            snapshot.getValues.foreach { value => kamonTimer.record(value) }
          }.orElse {
            // fall back to the snapshot's underlying HdrHistogram, read via reflection
            Try {
              // Reads a private field named histogram from the snapshot's concrete class; a class
              // without it makes this Try fail, and the error is logged below.
              val histogramField = snapshot.getClass.getDeclaredField("histogram")
              histogramField.setAccessible(true)
              histogramField.get(snapshot).asInstanceOf[HdrHistogram.Histogram]
            }.map(histogram =>
              histogram.recordedValues.iterator.asScala.foreach { value =>
                // Each iteration step carries a value and how often it was seen, so the value is
                // recorded that many times, e.g. a count of 3 gives three records, each taken as
                // microseconds.
                for (_ <- 1L to value.getCountAddedInThisIterationStep) {
                  kamonTimer.record(value.getDoubleValueIteratedTo.micros.toJava)
                }
              }
            )
          } match {
            case Success(_) =>
            // Failures from both paths are logged rather than rethrown from the update callback.
            case Failure(ex) =>
              logger.error("ex while recording values", ex)
          }
        },
        interval
      )
    }
  }
}
