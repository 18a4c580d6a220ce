/*
 * Paces ad requests per kind. reserve gates a kind on its config, an in-flight set, a 30-second
 * retry cooldown, a daily cap and a minimum interval, then marks it pending. shown records a
 * display only for a pending kind, and release clears the pending mark without recording anything.
 * Attempt times and the pending set live in memory, while display history persists in the store as
 * comma-separated epoch millis.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.KeyValueStore
import com.obrivex.android.platform.MobileAdFormatConfig
import com.obrivex.android.platform.nowEpochMillis

class MobileAdPlacementPacing(
    private val store: KeyValueStore,
    private val now: () -> Long = ::nowEpochMillis,
) {
    private val pending = mutableSetOf<String>()
    private val attempts = mutableMapOf<String, Long>()

    fun reserve(kind: String, config: MobileAdFormatConfig): Boolean {
        val at = now()
        if (!config.enabled || kind in pending || config.aggregateSlot.isBlank()) return false
        // 激励广告无最小间隔时不做 30 秒的重复请求冷却
        if (!(kind == "REWARDED" && config.minIntervalSeconds == 0)) {
            val lastAttempt = attempts[kind]
            if (lastAttempt != null && at - lastAttempt < 30_000L) return false
        }
        val history = history(kind)
        // 按 UTC+8 的自然日统计当日展示次数
        val today = (at + 8 * 60 * 60 * 1000L) / 86_400_000L
        if (history.count { (it + 8 * 60 * 60 * 1000L) / 86_400_000L == today } >= config.dailyLimit) return false
        if (history.lastOrNull()?.let { at - it < config.minIntervalSeconds * 1000L } == true) return false
        attempts[kind] = at
        pending += kind
        return true
    }

    fun shown(kind: String) {
        if (!pending.remove(kind)) return
        val at = now()
        val key = "mobile_format_$kind"
        // 只保留最近 48 小时、最多 300 条展示记录
        val kept = history(kind).filter { it >= at - 48L * 60 * 60 * 1000L }
        store.putString(key, (kept + at).takeLast(300).joinToString(","))
    }

    fun release(kind: String) {
        pending -= kind
    }

    private fun history(kind: String): List<Long> {
        val key = "mobile_format_$kind"
        // Missing or malformed entries are dropped, and sorting makes lastOrNull in reserve the
        // latest display.
        return store.getString(key).orEmpty().split(',').mapNotNull { it.toLongOrNull() }.sorted()
    }
}
