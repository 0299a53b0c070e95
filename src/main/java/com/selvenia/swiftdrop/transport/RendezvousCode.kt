/*
 * Checks that a rendezvous code is exactly six ASCII digits.
 */
package com.selvenia.swiftdrop.transport

object RendezvousCode {
  private val pattern = Regex("[0-9]{6}")

  fun isValid(value: String): Boolean = pattern.matches(value)
}
