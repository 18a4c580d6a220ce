package com.obrivex.android.ui

import com.obrivex.android.platform.CommunityPostSummary

private class ItemsIndexedContentType(
    private val items: List<CommunityPostSummary>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Throws for an index outside items, like the key lookup.
        items[index]
        // Every item shares the same (absent) content type.
        return null
    }
}
