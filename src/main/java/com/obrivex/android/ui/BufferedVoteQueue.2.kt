package com.obrivex.android.ui

import com.obrivex.android.platform.WorkVoteState

/**
 * Moves a vote from the current choice to target, with counts floored at zero; GOLD to DIRT with
 * 3/1 gives 2/2.
 */
fun WorkVoteState.withChoice(target: String?): WorkVoteState =
  copy(
    goldCount = (goldCount + (if (target == "GOLD") 1 else 0) - (if (choice == "GOLD") 1 else 0)).coerceAtLeast(0L),
    dirtCount = (dirtCount + (if (target == "DIRT") 1 else 0) - (if (choice == "DIRT") 1 else 0)).coerceAtLeast(0L),
    choice = target,
  )
