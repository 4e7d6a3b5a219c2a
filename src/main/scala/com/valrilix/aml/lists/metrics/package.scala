/*
 * Adds MetricsData, a case class pairing a ListAction with a list string.
 */
package com.valrilix.aml.lists

import com.valrilix.aml.lists.enums.ListsActionTypes.ListAction

package object metrics {
  case class MetricsData(actionType: ListAction, list: String)
}
