package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.MyActionItem
import com.obrivex.android.platform.UserActivity

/**
 * Renders one user-activity row. A work's icon comes from the profile's works, or else from the
 * liked and saved works; other kinds have none.
 */
@Composable
internal fun ActivityRow(
    item: UserActivity,
    onOpenActivity: (UserActivity) -> Unit,
    works: State<List<AppListing>>,
    likes: State<List<MyActionItem>>,
    favorites: State<List<MyActionItem>>,
) {
    val iconUrl = if (item.kind.uppercase() in setOf("APP", "WORK")) {
        works.value.firstOrNull { listing -> listing.id == item.targetId }?.iconUrl
            ?: (likes.value + favorites.value).firstOrNull { action -> action.listingId == item.targetId }?.iconUrl
            ?: ""
    } else {
        ""
    }
    ProfilePartProfileActivityRow(item, iconUrl) { onOpenActivity(item) }
}
