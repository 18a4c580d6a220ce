/*
 * Holds one fully resolved model: endpoint, key and model id.
 */
package com.obrivex.android.persistence

data class ModelEntry(
    val name: String, val provider: String, val mainModelId: String,
    val apiKey: String, val apiBase: String,
)
