/*
 * Adapts a per-listing content-type function to the index-based form a lazy list asks for, by
 * looking the listing up in items.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AppListing

private class ProfileWorksItemContentType(
    private val contentType: (AppListing) -> Any?,
    private val items: List<AppListing>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
