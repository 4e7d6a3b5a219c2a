/*
 * Builds a Kafka record from each of the decision maker's list commands with ListsWriter, then
 * parses the record's value with the lists writer's `parseCmd`. Each command must arrive as the
 * matching writer command, carrying the writer's destinations. The second test checks how
 * `parseCmd` picks a command kind from the field names in the JSON.
 */
package com.valrilix.aml.dm.context.lists

import com.valrilix.aml.dm.engine.ListCommand._
import com.valrilix.aml.dm.engine.{DoubleRow, EntityKey, EntityRow, JsonRow}
import com.valrilix.aml.lists.domain.{api => writer}
import io.circe.{Json, JsonObject}
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.ExecutionContext.Implicits.global

/** The decision maker's list-command records, read back by the lists writer's parseCmd. */
class ListCommandWireTest {

  /**
   * Only `createRecord` is used here, so the test builds records without sending them.
   */
  private val listsWriter = ListsWriter(List("aml-lists-writer"), "commands",
    new java.util.HashMap[String, Object](java.util.Map.of("bootstrap.servers", "127.0.0.1:9092")))

  /**
   * Each record must be keyed by the list name and go to the configured topic before its value is
   * parsed.
   */
  private def readBack(command: com.valrilix.aml.dm.engine.ListCommand): writer.Command = {
    val record = listsWriter.createRecord(command)
    assertEquals(command.entity.list, record.key)
    assertEquals("commands", record.topic)
    writer.parseCmd(record.value).fold(throw _, identity)
  }

  /**
   * An expiring insert becomes an Insert whose `ttlUnixTs` is the given timestamp, and
   * ShiftExpired becomes a Shift in the same way. MergeJson's JSON object arrives as a JsonObject.
   * SetDelete and DeleteKey take their destinations as the second positional argument.
   */
  @Test def everyCommandReachesTheWriterWithItsDestinations(): Unit = {
    val dest = List("aml-lists-writer")
    assertEquals(writer.Insert(writer.EntityRow("l", Some(2), "k", "v"), destinations = dest),
      readBack(Insert(EntityRow("l", Some(2), "k", "v"))))
    assertEquals(writer.Insert(writer.EntityRow("l", None, "k", "v"), ttlUnixTs = Some(1900000000L), destinations = dest),
      readBack(InsertExpiring(EntityRow("l", None, "k", "v"), 1900000000)))
    assertEquals(writer.Shift(writer.DoubleRow("l", Some(1), "k", 2.5), ttlUnixTs = Some(5L), destinations = dest),
      readBack(ShiftExpired(DoubleRow("l", Some(1), "k", 2.5), 5)))
    assertEquals(writer.MergeJson(writer.JsonRow("l", Some(1), "k", JsonObject("a" -> Json.fromInt(1))), destinations = dest),
      readBack(MergeJson(JsonRow("l", Some(1), "k", Json.obj("a" -> Json.fromInt(1))))))
    assertEquals(writer.SetAdd(writer.EntityRow("l", Some(1), "k", "x"), destinations = dest),
      readBack(SetAdd(EntityRow("l", Some(1), "k", "x"))))
    assertEquals(writer.SetDelete(writer.EntityRow("l", Some(1), "k", "x"), dest),
      readBack(SetDelete(EntityRow("l", Some(1), "k", "x"))))
    assertEquals(writer.DeleteKey(writer.EntityKey("l", Some(1), "k"), dest), readBack(DeleteKey(EntityKey("l", Some(1), "k"))))
  }

  /**
   * The top-level field names the kind of command: "delete" gives DeleteList and "truncate" gives
   * TruncateList, with the version None when it is absent. A jsonMerge whose value is an array, or
   * text that is not JSON, gives a Left.
   */
  @Test def writerTellsListCommandsApartByTheirFields(): Unit = {
    assertEquals(Right(writer.DeleteList(writer.EntityList("l", Some(1)))), writer.parseCmd("""{"delete":{"list":"l","version":1}}"""))
    assertEquals(Right(writer.TruncateList(writer.EntityList("l", None))), writer.parseCmd("""{"truncate":{"list":"l"}}"""))
    assertTrue(writer.parseCmd("""{"jsonMerge":{"list":"l","key":"k","value":[1]}}""").isLeft)
    assertTrue(writer.parseCmd("not json").isLeft)
  }
}
