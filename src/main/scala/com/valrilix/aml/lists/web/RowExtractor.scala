package com.valrilix.aml.lists.web

import com.datastax.oss.driver.api.core.cql.AsyncResultSet

/**
 * Reads a value of type T out of a query result, wrapped in F.
 */
trait RowExtractor[F[_], T] {
  def getValue(resultSet: AsyncResultSet): F[T]
}
