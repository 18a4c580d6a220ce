/*
 * Renders one clickable row of the creator studio overview list, showing an avatar, a display name
 * with a fixed caption, and a verification status label. The constructor captures the section
 * callback, the profile, the verification resource and the submitted flag, and invoke reads them
 * while composing. Tapping anywhere in the row calls select with the Verification section.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obrivex.android.platform.UserProfile

/**
 * The profile may be null. In that case the row shows the default avatar and an empty name instead
 * of failing.
 */
internal class CreatorOverviewItemContent(
    private val select: (CreatorStudioSection) -> Unit,
    private val profile: UserProfile?,
    private val verification: PortalResource,
    private val submitted: Boolean?
) {

    /**
     * The LazyItemScope parameter lets the row be emitted from a lazy list item. The body only
     * reads the captured constructor values.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = {
                    select.invoke(CreatorStudioSection.Verification)
                }),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The network image is used only when avatarUrl is non-null and not blank. A null
            // profile, a null URL and a blank URL such as "  " all fall to the default avatar.
            if (!profile?.avatarUrl.isNullOrBlank()) {
                AsyncImage(
                    model = profile?.avatarUrl,
                    contentDescription = "\u521b\u4f5c\u8005\u5934\u50cf",
                    modifier = Modifier.size(44.dp).clip(AppCorners.card),
                    contentScale = ContentScale.Crop
                )
            } else {
                DefaultUserAvatar(
                    Modifier.size(44.dp),
                    "\u521b\u4f5c\u8005\u9ed8\u8ba4\u5934\u50cf"
                )
            }
            // The weight of 1f gives this column all the width the avatar and status label leave
            // over. This keeps the status label at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                // Falls back to the username when the nickname is blank.
                val displayName = profile?.let { user -> user.nickname?.ifBlank { user.username } }
                // The username is used only when the nickname is present but blank. A nickname of
                // "  " with username "alice" shows "alice". A null nickname or a null profile
                // makes displayName null, which shows as "".
                Text(
                    text = displayName ?: "",
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "\u4e0e\u4e16\u754c\u5206\u4eab\u6709\u8da3\u7684\u4f5c\u54c1",
                    color = CreatorMuted,
                    fontSize = 12.sp
                )
            }
            val data = verification.data
            // A dash is shown while the verification resource has no data. Once data exists, the
            // label text comes from creatorStatusLabel applied to the submitted flag.
            Text(
                text = if (data == null) "\u2014" else data.creatorStatusLabel(submitted),
                color = Color(0xFFB96800),
                fontSize = 12.sp
            )
        }
    }
}
