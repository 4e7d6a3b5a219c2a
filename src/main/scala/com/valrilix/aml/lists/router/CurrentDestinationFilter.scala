package com.valrilix.aml.lists.router

import com.valrilix.aml.lists.config.Resources
import com.valrilix.aml.lists.domain.api.{Command, DestinationException}

class CurrentDestinationFilter(val currentServiceName: Option[String]) extends MessageFilter {

  /**
   * @param cmd an input [[Command]]
   * @return whether the input command is directed to this service instance by it's [[com.valrilix.aml.lists.domain.api.Destination Destination]]
   */
  def isCurrentDestination(cmd: Command): Boolean = {
    // With no configured name, every command passes. Otherwise a command with no destinations
    // counts as addressed to every instance; if it has destinations, they must include this name.
    currentServiceName match {
      case Some(serviceName) =>
        cmd.destinations.isEmpty || cmd.destinations.contains(serviceName)
      case None => true
    }
  }

  override def filter(cmd: Command): Either[Exception, Boolean] = {
    if(isCurrentDestination(cmd)) Right(true)
    else Left(new DestinationException)
  }
}

object CurrentDestinationFilter {
  def apply(): CurrentDestinationFilter = new CurrentDestinationFilter(Resources.listPipelineDestinationName)
}
