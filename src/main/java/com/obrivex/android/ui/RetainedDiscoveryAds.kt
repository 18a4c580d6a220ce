/*
 * Keeps entries by token in insertion order, creating each at most once; close disposes and clears
 * them all, after which getOrCreate throws IllegalStateException.
 */
package com.obrivex.android.ui

/** 按 token 保留条目；close 后逐个释放并清空，之后不再允许创建。 */
class RetainedDiscoveryAds<T : Any>(private val dispose: (T) -> Unit) {
    private val entries = LinkedHashMap<String, T>()
    private var closed = false

    operator fun get(token: String): T? = entries[token]

    fun getOrCreate(token: String, create: () -> T): T {
        check(!closed)
        entries[token]?.let { return it }
        return create().also { entries[token] = it }
    }

    fun close() {
        if (closed) return
        closed = true
        entries.values.forEach(dispose)
        entries.clear()
    }
}
