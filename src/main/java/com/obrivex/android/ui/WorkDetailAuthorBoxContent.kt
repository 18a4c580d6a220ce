/*
 * Lays out a work's author block in one of two arrangements, chosen from the width the enclosing
 * BoxWithConstraints offers, scaled down by the user's font scale. Both arrangements show a 72dp
 * avatar tile, the author information taking the leftover width, and the follow control; only
 * their placement differs. All parameters go unchanged to WorkDetailAuthorInformation or
 * WorkDetailAuthorFollow, so no state is kept here.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.UserSocialProfile

@Composable
internal fun BoxWithConstraintsScope.WorkDetailAuthorBoxContent(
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
        // Example: 400dp at font scale 1.3 gives about 308dp, which is under 380dp, so the stacked
        // layout is used; at scale 1.0 the same 400dp keeps everything on one row.
        val narrowForLargeText = maxWidth / LocalDensity.current.fontScale < 380.dp
        if (narrowForLargeText) {
            // In the stacked case, the avatar and information share the first row, and the follow
            // control sits on its own line, right-aligned by align(Alignment.End).
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Surface(
                        Modifier.size(72.dp),
                        shape = AppCorners.card,
                        color = MaterialTheme.colorScheme.surfaceVariant,
                    ) {
                        WorkDetailAvatarContent(listing = listing)
                    }
                    // weight(1f) gives the information whatever width remains after the 72dp
                    // avatar and the 12dp gap.
                    WorkDetailAuthorInformation(
                        onOpenAuthor,
                        listing,
                        authorAvatar,
                        authorName,
                        Modifier.weight(1f),
                    )
                }
                WorkDetailAuthorFollow(
                    ownAuthor,
                    listing,
                    loggedIn,
                    authorFollow,
                    onRequestFollowLogin,
                    vm,
                    followPending,
                    Modifier.align(Alignment.End),
                )
            }
        } else {
            // The wide case puts all three pieces on one row, and the follow control is centred
            // vertically while the avatar and information stay top-aligned.
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Surface(
                    Modifier.size(72.dp),
                    shape = AppCorners.card,
                    color = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    WorkDetailAvatarContent(listing = listing)
                }
                WorkDetailAuthorInformation(
                    onOpenAuthor,
                    listing,
                    authorAvatar,
                    authorName,
                    Modifier.weight(1f),
                )
                // The unweighted follow control is measured at its natural width first, and the
                // weighted information then gets what is left of the row.
                WorkDetailAuthorFollow(
                    ownAuthor,
                    listing,
                    loggedIn,
                    authorFollow,
                    onRequestFollowLogin,
                    vm,
                    followPending,
                    Modifier.align(Alignment.CenterVertically),
                )
            }
        }
}
