/*
 * Holds vote counts, an optional choice and whether voting is allowed.
 */
package com.obrivex.android.platform

data class WorkVoteState(
  val goldCount: Long,
  val dirtCount: Long,
  val choice: String?,
  val canVote: Boolean = true,
)
