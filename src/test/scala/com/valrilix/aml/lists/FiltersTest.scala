/*
 * Tests two families of filters. The reader's filters check an optional key and a list name, while
 * the router's filters check a whole command. A further test runs the writer's CommandRouterImpl
 * on raw records to check that bad ones fail before reaching storage. Each filter returns
 * Right(true) to pass and a Left with an exception to reject.
 */
package com.valrilix.aml.lists

import com.valrilix.aml.lists.domain.api._
import com.valrilix.aml.lists.filters
import com.valrilix.aml.lists.router.{CommandRouterImpl, CurrentDestinationFilter, ValidatorKeyFilter, ValidatorListNameFilter}
import com.valrilix.aml.lists.services.ListsService
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

class FiltersTest {

  /**
   * Reader key filter: a space inside a key is allowed and a missing key passes. Leading or
   * trailing spaces, an empty key or a blank key fail with ValidationException. Name filter:
   * colons are allowed, but spaces, slashes, backslashes and an empty name are rejected.
   */
  @Test def readerFiltersRejectBadKeysAndNames(): Unit = {
    val key = new filters.ValidatorKeyFilter
    val name = new filters.ValidatorListNameFilter
    assertEquals(Right(true), key.filter(Some("a b"), "l"))
    assertEquals(Right(true), key.filter(None, "l"))
    Seq(" a", "a ", "", "  ").foreach(k => assertTrue(k, key.filter(Some(k), "l").left.exists(_.isInstanceOf[ValidationException])))
    assertEquals(Right(true), name.filter(None, "lists:default:x"))
    Seq("a b", "a/b", "a\\b", "").foreach(n => assertTrue(n, name.filter(None, n).isLeft))
  }

  /**
   * The writer's key filter checks the key of each command that has one. TruncateList has no key
   * and passes. The name filter checks the list name of every command kind.
   */
  @Test def writerFiltersCheckEveryCommandKind(): Unit = {
    val key = new ValidatorKeyFilter
    val name = new ValidatorListNameFilter
    assertTrue(key.filter(DeleteKey(EntityKey("l", None, " k"))).isLeft)
    assertTrue(key.filter(SetDelete(EntityRow("l", None, "k ", "v"))).isLeft)
    assertEquals(Right(true), key.filter(TruncateList(EntityList("l", None))))
    assertTrue(name.filter(TruncateList(EntityList("a/b", None))).isLeft)
    assertTrue(name.filter(Shift(DoubleRow("a b", None, "k", 1))).isLeft)
    assertEquals(Right(true), name.filter(Insert(EntityRow("l", None, "k", "v"))))
  }

  /**
   * A command passes when its destinations include this writer's name or are empty, and otherwise
   * fails with DestinationException. A writer with no name passes everything.
   */
  @Test def destinationFilterPassesOwnAndUnaddressedCommands(): Unit = {
    val own = new CurrentDestinationFilter(Some("me"))
    assertEquals(Right(true), own.filter(DeleteKey(EntityKey("l", None, "k"), List("other", "me"))))
    assertEquals(Right(true), own.filter(DeleteKey(EntityKey("l", None, "k"))))
    assertTrue(own.filter(DeleteKey(EntityKey("l", None, "k"), List("other"))).left.exists(_.isInstanceOf[DestinationException]))
    assertEquals(Right(true), new CurrentDestinationFilter(None).filter(DeleteKey(EntityKey("l", None, "k"), List("other"))))
  }

  /**
   * Each record fails with its own exception kind. That shows parsing and then the filters, in
   * list order, run before any storage call.
   */
  @Test def routerRejectsUnparsableAndFilteredRecordsWithoutTouchingStorage(): Unit = {
    // a null service: any command reaching it would throw
    val router = new CommandRouterImpl(null: ListsService, List(new CurrentDestinationFilter(Some("me")), new ValidatorKeyFilter))
    // Blocks for at most 5 seconds and returns the Try, so the failure type can be checked without
    // throwing.
    def run(value: String) = Await.ready(router.processRecord(new ConsumerRecord("t", 0, 0L, "k", value)), 5.seconds).value.get
    assertTrue(run("{oops").failed.get.isInstanceOf[ParseException])
    assertTrue(run("""{"insert":{"list":"l","key":"k","value":"v"},"destinations":["other"]}""").failed.get.isInstanceOf[DestinationException])
    assertTrue(run("""{"insert":{"list":"l","key":" k","value":"v"}}""").failed.get.isInstanceOf[ValidationException])
  }
}
