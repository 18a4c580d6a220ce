/*
 * Builds the scrollable body of the app's side drawer. Every tap goes to a lambda the caller
 * supplies, except pinning and deleting frequent works, which are written straight to AppSettings.
 * From top to bottom it shows a profile header, a notifications card, a frequent-works card, a
 * grid of seven feature entries, and a footer with a logo and tagline. The phoneLandscape flag
 * picks a tighter spacer height or footer size at each step, and the caller sets the horizontal
 * padding, avatar size and text sizes.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.CloudQueue
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.RocketLaunch
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.resources.Res
import com.obrivex.android.resources.drawer_footer_logo

import org.jetbrains.compose.resources.painterResource

/**
 * Besides the scroll state, this holds no state of its own. The header text is chosen from
 * loggedIn, displayName and wovanId on every recomposition, so the caller must pass new values for
 * the header to change.
 */
@Composable
internal fun AppSideMenuContent(
    horizontalPadding: Dp,
    phoneLandscape: Boolean,
    messages: List<SystemMessage>,
    unreadCount: Long,
    onMessages: () -> Unit,
    frequentWorks: List<FrequentWorkItem>,
    onOpenFrequentWork: (FrequentWorkItem) -> Unit,
    onFrequentWorksMore: () -> Unit,
    onFrequentWorksEmpty: () -> Unit,
    onActivities: () -> Unit,
    onCommunity: () -> Unit,
    onRanking: () -> Unit,
    onCreatorStudio: () -> Unit,
    onCloudServers: () -> Unit,
    onContactUs: () -> Unit,
    onAboutUs: () -> Unit,
    avatarSize: Dp,
    onProfile: () -> Unit,
    onSettings: () -> Unit,
    avatarUrl: String,
    loggedIn: Boolean,
    displayName: String,
    titleSize: TextUnit,
    wovanId: String,
    subtitleSize: TextUnit,
) {
    // The bar insets are applied before verticalScroll, so they sit outside the scrolling area.
    // The horizontal padding comes after it, so it applies to the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = horizontalPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The top gap is 10dp in phone landscape and 18dp otherwise. Each later spacer uses its
        // own landscape and portrait pair in the same way.
        Spacer(modifier = Modifier.height(if (phoneLandscape) 10.dp else 18.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar and the name column both call onProfile through noRippleClickable, so the
            // whole left side opens the profile without a ripple. CircleShape clips the avatar
            // content to a circle, and the transparent colour adds no background behind it.
            Surface(
                modifier = Modifier
                    .size(avatarSize)
                    .noRippleClickable(onClick = onProfile),
                shape = androidx.compose.foundation.shape.CircleShape,
                color = Color.Transparent,
            ) {
                AppSideMenuAvatarContent(avatarUrl = avatarUrl, loggedIn = loggedIn)
            }

            Spacer(modifier = Modifier.width(12.dp))

            // weight(1f) gives this column all the width between the avatar and the settings
            // button. A long name is then cut with an ellipsis instead of pushing the button off
            // the row.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .noRippleClickable(onClick = onProfile),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A logged-out user sees the login prompt even if displayName is set. A logged-in
                // user whose name is empty or only whitespace sees the generic user label.
                Text(
                    text = when {
                        !loggedIn -> "登录 Wovoon"
                        displayName.isBlank() -> "Wovoon用户"
                        else -> displayName
                    },
                    color = AppPalette.textPrimary,
                    fontSize = titleSize,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
                Spacer(modifier = Modifier.height(3.dp))
                Text(
                    text = when {
                        !loggedIn -> "同步关注、收藏和创作进度"
                        // removePrefix strips one leading "@" before a single "@" is added back,
                        // so "abc" and "@abc" both show "@abc". "@@abc" becomes "@abc" and then
                        // shows as "@@abc". A blank id while logged in shows a dash instead.
                        wovanId.isNotBlank() -> "Wovoon 号 · @${wovanId.removePrefix("@")}"
                        else -> "Wovoon 号 · —"
                    },
                    color = AppPalette.textSecondary,
                    fontSize = subtitleSize,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
            }

            // The settings button keeps the default IconButton ripple and touch target. It is the
            // only header control that does not open the profile.
            IconButton(onClick = onSettings) {
                Icon(
                    imageVector = Icons.Outlined.Settings,
                    contentDescription = "设置",
                    tint = AppPalette.textPrimary,
                )
            }
        }

        Spacer(modifier = Modifier.height(if (phoneLandscape) 12.dp else 18.dp))

        // Notifications are drawn by DrawerNotificationsCard; this function passes the messages,
        // unread count and tap handler through unchanged.
        DrawerNotificationsCard(
            messages = messages,
            unreadCount = unreadCount,
            phoneLandscape = phoneLandscape,
            onMessages = onMessages,
        )

        Spacer(modifier = Modifier.height(if (phoneLandscape) 10.dp else 12.dp))

        // onTogglePin and onDelete do not go through any caller callback. They update AppSettings
        // directly using the item's key, so the frequentWorks list passed back in must reflect
        // that change for the card to update.
        FrequentWorksCard(
            frequentWorks = frequentWorks,
            phoneLandscape = phoneLandscape,
            onOpenFrequentWork = onOpenFrequentWork,
            onMore = onFrequentWorksMore,
            onEmptyClick = onFrequentWorksEmpty,
            onTogglePin = { AppSettings.toggleFrequentWorkPinned(it.key) },
            onDelete = { AppSettings.deleteFrequentWork(it.key) },
        )

        Spacer(modifier = Modifier.height(if (phoneLandscape) 10.dp else 12.dp))

        // This list is rebuilt on each recomposition. Its order is the order of the grid, and each
        // entry pairs an icon, a label, the caller's lambda and a line artwork.
        DrawerFunctionGrid(
            phoneLandscape = phoneLandscape,
            functions = listOf(
                DrawerFunction(Icons.Outlined.CardGiftcard, "活动", onActivities, artwork = LineFeatureArtwork.Competition),
                DrawerFunction(Icons.Outlined.Groups, "社区", onCommunity, artwork = LineFeatureArtwork.Community),
                DrawerFunction(Icons.Outlined.EmojiEvents, "排行榜", onRanking, artwork = LineFeatureArtwork.Ranking),
                DrawerFunction(Icons.Outlined.RocketLaunch, "创作者中心", onCreatorStudio, artwork = LineFeatureArtwork.Creator),
                DrawerFunction(Icons.Outlined.CloudQueue, "云端服务器", onCloudServers, artwork = LineFeatureArtwork.Cloud),
                DrawerFunction(Icons.Outlined.SupportAgent, "联系与反馈", onContactUs, artwork = LineFeatureArtwork.Contact),
                DrawerFunction(Icons.Outlined.ErrorOutline, "关于我们", onAboutUs, artwork = LineFeatureArtwork.About),
            ),
        )

        Spacer(modifier = Modifier.height(if (phoneLandscape) 14.dp else 24.dp))

        // The divider separates the feature grid from the footer.
        HorizontalDivider(color = AppPalette.divider)

        // The minimum height of 68dp or 92dp keeps room for the footer even when its content is
        // shorter. The top and bottom padding is applied inside that height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = if (phoneLandscape) 68.dp else 92.dp)
                .padding(
                    top = if (phoneLandscape) 8.dp else 12.dp,
                    bottom = if (phoneLandscape) 8.dp else 14.dp,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // ContentScale.Fit keeps the logo's aspect ratio within a 104×30dp box in phone
            // landscape, or 124×36dp otherwise.
            Image(
                painter = painterResource(Res.drawable.drawer_footer_logo),
                contentDescription = "Wovoon",
                modifier = Modifier
                    .width(if (phoneLandscape) 104.dp else 124.dp)
                    .height(if (phoneLandscape) 30.dp else 36.dp),
                contentScale = ContentScale.Fit,
            )
            Spacer(modifier = Modifier.height(6.dp))
            // The tagline uses the secondary text colour at 66% alpha, so it looks dimmer than the
            // header subtitle.
            Text(
                text = "寻找灵感，分享创意与快乐",
                color = AppPalette.textSecondary.copy(alpha = 0.66f),
                fontSize = 12.sp,
                lineHeight = 16.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
