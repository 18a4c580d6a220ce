package com.obrivex.android.core

/** The user's answer to an [InteractionRequest]. */
data class InteractionResolution(
    val approved: Boolean,
    val choiceId: String? = null,
    val label: String? = null,
    val comment: String? = null,
    val payload: Map<String, JsonValue> = emptyMap(),
)
