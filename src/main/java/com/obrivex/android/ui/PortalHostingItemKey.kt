/*
 * Maps a list index to the key computed from that element as a JsonValue.
 */
package com.obrivex.android.ui

import com.obrivex.android.core.JsonValue

private class PortalHostingItemKey(
    val key: (JsonValue) -> String,
    val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = this.key(this.items[p1] as JsonValue)

}
