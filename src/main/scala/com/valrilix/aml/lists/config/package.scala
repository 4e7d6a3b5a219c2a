/*
 * Holds the application configuration, loaded once on first use.
 */
package com.valrilix.aml.lists

import com.typesafe.config.ConfigFactory

package object config {
  lazy val conf = ConfigFactory.load()
}
