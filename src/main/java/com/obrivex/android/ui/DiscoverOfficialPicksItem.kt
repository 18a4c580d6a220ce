/*
 * Shows the official picks promotion and passes refresh through.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable

@Composable
internal fun DiscoverOfficialPicksItem(refresh: () -> Unit) {
    OfficialPicksPromotion(refresh)
}
