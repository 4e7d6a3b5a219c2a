package com.valrilix.aml.lists.dao.impl.cassandra

import com.valrilix.aml.lists.config.Resources

class ApproxCounterHelper(
  val tokenBucketsNum: Int = Resources.approxCountBucketsNum,
  val tokenMin: BigDecimal = BigDecimal(Long.MinValue),
  val tokenMax: BigDecimal = BigDecimal(Long.MaxValue),
) {

  /** ordered primary key tokens [start, end] for all cassandra partitions */
  lazy val tokenBuckets: Vector[(BigDecimal, BigDecimal)] = makeTokenBuckets(tokenMin, tokenMax, tokenBucketsNum)

  def getProbesBuckets(probesBucketsNum: Int): Seq[(BigDecimal, BigDecimal)] = {
    // Integer division: with fewer token buckets than probes the step is 0 and every probe is the
    // first bucket; zero probes throws ArithmeticException.
    val probesStep = tokenBuckets.size / probesBucketsNum
    List.tabulate(probesBucketsNum)(i => tokenBuckets(probesStep * i))
  }

  private def makeTokenBuckets(start: BigDecimal, end: BigDecimal, bucketsNum: BigDecimal): Vector[(BigDecimal, BigDecimal)] = {
    // (end-start+1)/N - if there is remainder, then we must add one token per step to one bucket to cover full range
    val res = (end - start + 1) /% bucketsNum
    val extraPerBucket = if (res._2 > 0) 1 else 0 // we have remainder and will add 1 to every bucket size
    // E.g. tokens 0..9 in 3 buckets: 10 /% 3 = (3, 1), size 4, giving (0,4), (4,8), (8,9).
    val bucketSize = res._1 + extraPerBucket
    var buckets: Vector[(BigDecimal, BigDecimal)] = Vector.empty[(BigDecimal, BigDecimal)]
    var currIterNum = 0L
    while (currIterNum < bucketsNum) {
      val bucketStart = start + currIterNum * bucketSize
      buckets :+= Tuple2(
        bucketStart,
        (bucketStart + bucketSize).min(end.toLong) //the last bucket correction
      )
      currIterNum += 1
    }
    buckets
  }

}
