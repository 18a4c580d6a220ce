/*
 * Titles, description, login label and feature pairs shown to guests.
 */
package com.obrivex.android.ui

internal data class GuestIntroduction(
    val title: String,
    val description: String,
    val loginLabel: String,
    val features: List<Pair<String, String>> = emptyList(),
)
