package com.obrivex.android.ui

import com.obrivex.android.core.JsonValue

/**
 * Maps a lazy-list index to its row's content type; same index bounds.
 */
private class PortalItemContentType(
    private val contentType: (JsonValue) -> Any?,
    private val items: List<JsonValue>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
