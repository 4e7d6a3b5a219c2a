/*
 * Aggregate scoring outcome holding the final verdict and score, per-rule results, and list and
 * post-processing commands.
 */
package com.valrilix.aml.dm.engine

import com.valrilix.aml.dm.context.post.processing.PostProcessingCommand
import com.valrilix.aml.dm.engine.Verdict.Verdict

/**
 * holdSeconds is in seconds, whereas RuleResponse.holdInMinutes is in minutes.
 */
final case class ScoringResponse(finalVerdict: Verdict, finalScore: Long, verdictReason: Seq[VerdictReason],
                                 holdSeconds: Option[Int], extraCodes: Set[Int], listCommands: List[ListCommand],
                                 postProcessingCommands: Seq[PostProcessingCommand], results: Seq[RuleResponse])
