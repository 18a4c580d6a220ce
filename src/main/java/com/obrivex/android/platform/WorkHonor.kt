/*
 * Holds one award shown for an app: its edition, prize, medal, sort order and badge styling
 * values.
 */
package com.obrivex.android.platform

public data class WorkHonor(
    val id: String,
    val appId: String,
    val editionId: String,
    val editionName: String,
    val prizeName: String,
    val medal: String,
    val order: Int,
    val detailEnabled: Boolean,
    val suffixEnabled: Boolean,
    val background: String,
    val foreground: String,
    val border: String,
    val radius: Int,
    val fontSize: Int
) {
    /**
     * For example, edition "Spring" and prize "Best Game" give "Spring · Best Game".
     */
    public val title: String
        get() = "$editionName · $prizeName"
}
