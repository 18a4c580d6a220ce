package com.obrivex.android.ui

import androidx.compose.runtime.Composable

import com.obrivex.android.platform.AppListing

/** One public work of the profile's works tab. */
@Composable
internal fun WorkCardRow(work: AppListing, onOpenWork: (AppListing) -> Unit) {
    ProfilePartProfileListingCard(work, onOpenWork)
}
