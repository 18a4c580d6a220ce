/*
 * Reaction state: a nullable selected flag plus a Long count.
 */
package com.obrivex.android.ui

data class ConfirmedWorkReaction(
    val selected: Boolean?,
    val count: Long,
)
