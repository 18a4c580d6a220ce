/*
 * A selectable option with an id, a display label and an optional description.
 */
package com.obrivex.android.core

data class InteractionOption(
    val id: String,
    val label: String,
    val description: String? = null,
)
