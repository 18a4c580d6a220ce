/*
 * Names the three kinds of work page, each carrying its listing; being data classes, they compare
 * by that listing.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AppListing

sealed interface HomeWorkPage {
    val listing: AppListing

    data class Detail(override val listing: AppListing) : HomeWorkPage
    data class Preview(override val listing: AppListing) : HomeWorkPage
    data class Author(override val listing: AppListing) : HomeWorkPage
}
