package com.obrivex.android.ui

import com.obrivex.android.core.JsonValue

/**
 * Maps a lazy-list index to its row's key; index must be in range.
 */
private class PortalItemKey(
    private val key: (JsonValue) -> Any,
    private val items: List<JsonValue>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
