/*
 * Immutable value holding one badge's identity, text, category list, styling numbers and order.
 */
package com.obrivex.android.platform

/**
 * Equality compares all thirteen properties.
 */
data class WorkBadge(
    val id: String,
    val name: String,
    val label: String,
    val enabled: Boolean,
    val source: String,
    val categories: List<String>,
    val appearance: String,
    val background: String,
    val foreground: String,
    val border: String,
    val radius: Int,
    val fontSize: Int,
    val order: Int,
)
