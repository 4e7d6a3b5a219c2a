/*
 * Declares a parameterless exception, so instances carry no message or cause.
 */
package com.valrilix.aml.lists.exceptions

case class DestinationException() extends Exception
