package com.obrivex.android.platform

/** Largest integer a double holds exactly (2^53 - 1). */
public const val MAX_DISPLAY_METRIC: Long = 9_007_199_254_740_991
