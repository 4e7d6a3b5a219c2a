package com.valrilix.aml.lists.router

import com.valrilix.aml.lists.domain.api.Command

/**
 * Implementations here pass with Right(true) and reject only through a Left.
 */
trait MessageFilter {

  /**
    * Checks whether the command can pass the filter or not.
    * @param c input command for checking
    * @return either some [[Exception]] describing filter failure
    *         or boolean flag that command has passed the filter
    */
  def filter(c: Command): Either[Exception, Boolean]
}
