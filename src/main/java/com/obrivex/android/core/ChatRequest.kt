/*
 * Mutable holder for one chat call's messages, optional tools and model settings, with maxTokens
 * and temperature defaulted.
 */
package com.obrivex.android.core

data class ChatRequest(
    var messages: List<LlmMessage>,
    var tools: List<ToolDefinition>? = null,
    var model: String? = null,
    var maxTokens: Int = 32768,
    var temperature: Double = 0.7,
    var reasoningEffort: String? = null,
)
