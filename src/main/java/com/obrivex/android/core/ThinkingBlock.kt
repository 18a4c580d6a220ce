package com.obrivex.android.core

/**
 * A single chunk of provider reasoning surfaced along an assistant turn.
 *
 * @param type the kind of reasoning block.
 * @param thinking the reasoning text.
 * @param signature optional signature token attached to the block; null when absent.
 */
data class ThinkingBlock(
    val type: String,
    val thinking: String,
    val signature: String? = null,
)
