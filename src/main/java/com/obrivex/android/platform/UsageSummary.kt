/*
 * Holds token counts and request totals for model usage, with the cost kept as text.
 */
package com.obrivex.android.platform

/** 模型用量摘要 */
data class UsageSummary(
    val promptTokens: Long,
    val completionTokens: Long,
    val totalTokens: Long,
    val chatCompletions: Long,
    val totalCost: String,
) {
    companion object {
        val zero = UsageSummary(0, 0, 0, 0, "0")
    }
}
