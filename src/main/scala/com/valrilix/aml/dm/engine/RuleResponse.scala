/*
 * Immutable record of one rule's outcome, carrying its verdict, score, tags and optional error.
 */
package com.valrilix.aml.dm.engine

import java.util.UUID

import com.valrilix.aml.dm.engine.Verdict.Verdict

/**
 * The hold time here is in minutes.
 */
case class RuleResponse(id: UUID, name: String, verdictReasonCode: Option[Int], subscribers: Seq[String], verdict: Verdict,
                        score: Long, comments: Seq[String], tags: Set[String], error: Option[String],
                        holdInMinutes: Option[Int], extraCodes: Set[Int], labels: Seq[String])
