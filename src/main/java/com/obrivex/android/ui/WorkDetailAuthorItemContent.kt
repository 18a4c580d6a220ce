/*
 * Wraps the author block as a lazy list item: a full-width BoxWithConstraints with 8dp of padding
 * above and 10dp below supplies the width constraints that WorkDetailAuthorBoxContent needs to
 * pick its layout. Every argument passes through unchanged.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.UserSocialProfile

@Composable
internal fun LazyItemScope.WorkDetailAuthorItemContent(
    onOpenAuthor: () -> Unit,
    listing: AppListing,
    authorAvatar: String?,
    authorName: String?,
    ownAuthor: Boolean,
    loggedIn: Boolean,
    authorFollow: UserSocialProfile?,
    onRequestFollowLogin: () -> Unit,
    vm: AppViewModel,
    followPending: MutableState<Boolean>,
) {
        // 作者块
        BoxWithConstraints(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(start = 0.dp, end = 0.dp, top = 8.dp, bottom = 10.dp),
        ) {
            // This is called inside the BoxWithConstraints content, so its maxWidth is the full
            // item width; start and end padding are zero, so nothing is taken off horizontally.
            WorkDetailAuthorBoxContent(
                onOpenAuthor,
                listing,
                authorAvatar,
                authorName,
                ownAuthor,
                loggedIn,
                authorFollow,
                onRequestFollowLogin,
                vm,
                followPending,
            )
        }
}
