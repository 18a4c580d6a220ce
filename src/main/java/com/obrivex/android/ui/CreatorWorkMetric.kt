/*
 * Pairs a label with a value that may be null.
 */
package com.obrivex.android.ui

data class CreatorWorkMetric(
    val label: String,
    val value: Long?,
)
