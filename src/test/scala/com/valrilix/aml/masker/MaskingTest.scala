/*
 * Builds a logging event by hand and runs it through the encoder of the STDOUT appender from the
 * loaded logback configuration, then checks substrings of the encoded bytes; nothing is written to
 * the appender's stream.
 */
package com.valrilix.aml.masker

import ch.qos.logback.classic.spi.LoggingEvent
import ch.qos.logback.classic.{Level, LoggerContext}
import ch.qos.logback.core.OutputStreamAppender
import ch.qos.logback.classic.spi.ILoggingEvent
import org.junit.Assert._
import org.junit.Test
import org.slf4j.LoggerFactory

import java.nio.charset.StandardCharsets

/** Log lines go through the shipped logback.xml's encoder: JSON, with card numbers masked. */
class MaskingTest {

  // configured from the shipped logback.xml, as in the programs
  private val context = LoggerFactory.getILoggerFactory.asInstanceOf[LoggerContext]
  /**
   * If no STDOUT appender exists, or it is not an OutputStreamAppender, this fails while
   * constructing each test instance.
   */
  private val encoder = context.getLogger("ROOT").getAppender("STDOUT").asInstanceOf[OutputStreamAppender[ILoggingEvent]].getEncoder

  private def logLine(message: String): String = {
    val event = new LoggingEvent("test", context.getLogger("test"), Level.INFO, message, null, null)
    new String(encoder.encode(event), StandardCharsets.UTF_8)
  }

  @Test def cardNumbersInLogLinesAreMasked(): Unit = {
    // Spaced and hyphenated 16-digit numbers keep their separators and the first six and last four
    // digits.
    assertTrue(logLine("card 4111 1111 1111 1111 paid").contains("\"message\":\"card 4111 11** **** 1111 paid\""))
    assertTrue(logLine("card 4111-1111-1111-1111 paid").contains("card 4111-11**-****-1111 paid"))
    assertTrue(logLine("pan=4111111111111111;").contains("pan=411111******1111;"))
    assertTrue(logLine("pan=4111111111111111234;").contains("pan=411111****1234;"))
  }

  @Test def otherNumbersAreLeftAlone(): Unit = {
    // Neither a 12-digit number nor a 16-digit number with mixed space and hyphen separators is
    // masked.
    assertTrue(logLine("order 123456789012 and 4111 1111-1111 1111").contains("order 123456789012 and 4111 1111-1111 1111"))
  }
}
