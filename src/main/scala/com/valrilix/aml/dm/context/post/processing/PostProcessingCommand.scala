package com.valrilix.aml.dm.context.post.processing

/**
 * A follow-up step the scoring engine asks for: its name and arguments.
 */
case class PostProcessingCommand(name: String, arguments: Map[String, String])
