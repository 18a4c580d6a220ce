/*
 * Draws one row of a lazy user list: a circular avatar, the nickname, a subtitle, an optional
 * mutual-follow tag and a chevron, followed by an indented divider. The list supplies only an
 * index, which is looked up in items. Tapping anywhere on the row passes that user to onOpenUser.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.UserSocialProfile

internal class SocialUserItemContent(
    private val items: List<UserSocialProfile>,
    private val onOpenUser: (UserSocialProfile) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, so the lazy list's item count has to match items.size;
        // an index past the end throws.
        val user = items[index]
        // clickable comes before padding, so the tap area also covers the 18dp and 13dp padding.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onOpenUser(user) }
                .padding(horizontal = 18.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                modifier = Modifier.size(50.dp),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.surfaceVariant,
                content = { ProfileSocialUserAvatar(user) }
            )
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) gives the text column the width left after the avatar, tag and chevron,
            // so long text is ellipsized instead of crowding them out.
            Column(
                modifier = Modifier.weight(1f)
            ) {
                // A blank nickname, including one of only spaces, falls back to a fixed
                // placeholder name.
                Text(
                    text = user.nickname.ifBlank { "Wovoon 用户" },
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontSize = 15.sp
                )
                // With a blank bio, the subtitle becomes "<followers> 粉丝 · <works> 作品", with both
                // counts formatted by ProfilePartCompactCount.
                Text(
                    text = user.bio.ifBlank {
                        listOf(
                            "${ProfilePartCompactCount(user.followerCount)} 粉丝",
                            "${ProfilePartCompactCount(user.workCount)} 作品"
                        ).joinToString(separator = " · ")
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontSize = 12.sp
                )
            }
            // The tag and its 8dp gap appear only for mutual follows; other rows put the chevron
            // right after the text column.
            if (user.mutual) {
                Text(
                    text = "互相关注",
                    color = Brand.violet,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 11.sp
                )
                Spacer(modifier = Modifier.width(8.dp))
            }
            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(19.dp)
            )
        }
        // The 80dp inset lines the divider up with the text: 18dp padding plus a 50dp avatar plus
        // a 12dp spacer.
        HorizontalDivider(modifier = Modifier.padding(start = 80.dp))
    }
}
