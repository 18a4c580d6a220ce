/*
 * Namespaces every key of a backing key-value store by placement, so several placements can share
 * one store without clashing. Each call forwards with only its key rewritten.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.KeyValueStore
import com.obrivex.android.platform.uiKeyValueStore

internal class PrefixedAdStore(private val placement: String, private val source: KeyValueStore = uiKeyValueStore()) : KeyValueStore {
    /**
     * Placement "feed" with key "ts" yields gromore_feed_ts.
     */
    private fun key(value: String) = "gromore_${placement}_$value"
    override fun getString(key: String): String? = source.getString(key(key))
    override fun putString(key: String, value: String) = source.putString(key(key), value)
    override fun getLong(key: String, default: Long): Long = source.getLong(key(key), default)
    override fun putLong(key: String, value: Long) = source.putLong(key(key), value)
    override fun remove(key: String) = source.remove(key(key))
}
