package com.obrivex.android.ui

import com.obrivex.android.platform.AppListing

private class RankingWorkContentType(private val items: List<AppListing>) : (Int) -> Any? {
    // Items carry no content type; the lookup still checks the index.
    override fun invoke(index: Int): Any? {
        items[index]
        // The listing is read only to check the index, and every item gets the same null type.
        return null
    }
}
