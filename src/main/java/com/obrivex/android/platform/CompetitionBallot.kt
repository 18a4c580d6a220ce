package com.obrivex.android.platform

/**
 * mine, totals and ranks are independent maps; nothing here keeps their keys aligned.
 */
data class CompetitionBallot(
    val open: Boolean,
    val remaining: Int,
    val freezesAt: Long,
    val mine: Map<String, Int>,
    val totals: Map<String, Int>,
    val ranks: Map<String, Int>,
    /** What the server says of the viewer's ballot link; blank for a plain ballot read. */
    val status: String = "",
)
