/*
 * Carries the outcome of one profile media update.
 */
package com.obrivex.android.platform

data class ProfileMediaUpdateResult(
  val id: String,
  val kind: String,
  val status: String,
  val url: String = "",
  val reason: String = "",
) {
  /**
   * The status match ignores case, and a blank url keeps this false even when approved.
   */
  val applied: Boolean get() = status.equals("APPROVED", ignoreCase = true) && url.isNotBlank()
}
