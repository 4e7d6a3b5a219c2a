/*
 * Checks that HashListIdEvaluator derives a list's id from its name and version alone, whatever
 * the entity type. It also checks how ApproxCounterHelper splits a token range into buckets and
 * which buckets it probes.
 */
package com.valrilix.aml.lists

import com.valrilix.aml.lists.dao.impl.cassandra.ApproxCounterHelper
import com.valrilix.aml.lists.domain.api.{EntityKey, EntityList, EntityRow}
import com.valrilix.aml.lists.services.HashListIdEvaluator
import org.junit.Assert._
import org.junit.Test

class ListIdsAndBucketsTest {

  @Test def listIdIsTheFnv1aOfTheTableName(): Unit = {
    val ids = new HashListIdEvaluator
    // 64-bit FNV-1a of "cards_1"
    assertEquals("2013b2c5b3365df0", ids.getListId(EntityRow("cards", Some(1), "k", "v")))
    // A row and its list share an id because only the name and version feed the hash.
    assertEquals(ids.getListId(EntityRow("cards", Some(1), "k", "v")), ids.getListId(EntityList("cards", Some(1))))
    // Version Some(0) and no version give the same id.
    assertEquals(ids.getListId(EntityKey("cards", Some(0), "k")), ids.getListId(EntityList("cards", None)))
    assertEquals("4f9cbbc0fe3067e6", ids.getListId(EntityList("lists:default:qiwi:wallet:masterdata_old", Some(3))))
  }

  @Test def tokenBucketsCoverTheRangeInOrder(): Unit = {
    // For example, three buckets over 0..9 give (0,4), (4,8) and (8,9): each bucket starts where
    // the previous one ends, and the last one is cut at tokenMax.
    val helper = new ApproxCounterHelper(tokenBucketsNum = 3, tokenMin = 0, tokenMax = 9)
    assertEquals(Vector[(BigDecimal, BigDecimal)]((0, 4), (4, 8), (8, 9)), helper.tokenBuckets)
    // With the default range, the buckets span the whole Long token range without gaps.
    val full = new ApproxCounterHelper(tokenBucketsNum = 1024)
    assertEquals(BigDecimal(Long.MinValue), full.tokenBuckets.head._1)
    assertEquals(BigDecimal(Long.MaxValue), full.tokenBuckets.last._2)
    assertTrue(full.tokenBuckets.zip(full.tokenBuckets.tail).forall { case (a, b) => a._2 == b._1 })
  }

  @Test def probesAreSpreadOverTheBuckets(): Unit = {
    val helper = new ApproxCounterHelper(tokenBucketsNum = 8, tokenMin = 0, tokenMax = 79)
    // Four probes over eight buckets take buckets 0, 2, 4 and 6.
    assertEquals(helper.tokenBuckets.grouped(2).map(_.head).toList, helper.getProbesBuckets(4))
    // Asking for more probes than there are buckets, three over two here, repeats the first
    // bucket.
    assertEquals(List.fill(3)(helper.tokenBuckets.head), new ApproxCounterHelper(2, 0, 19).getProbesBuckets(3))
  }
}
