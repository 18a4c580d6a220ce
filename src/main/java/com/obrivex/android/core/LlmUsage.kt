/*
 * Mutable token counts; total sums all four, cache reads and creations included.
 */
package com.obrivex.android.core

/**
 * LlmUsage — token 用量统计。
 */
data class LlmUsage(var input: Int = 0, var output: Int = 0, var cacheRead: Int = 0, var cacheCreate: Int = 0) {
    val total: Int get() = input + output + cacheRead + cacheCreate
}
