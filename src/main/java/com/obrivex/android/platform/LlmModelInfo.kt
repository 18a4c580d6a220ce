/*
 * Carries a model's id, display name and context length as immutable values.
 */
package com.obrivex.android.platform

data class LlmModelInfo(
    val id: String,
    val displayName: String,
    val contextLength: Int,
)
