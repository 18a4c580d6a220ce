/*
 * Building blocks for the Me tab and for public profiles: the tab bar, the community filters,
 * empty and guest states, listing and activity rows, the header with its counters, and a round
 * avatar. The tab, filter, counts and sign-in state are all owned by the caller. Each composable
 * only draws from its arguments and reports taps through its callbacks. contentReady reads the
 * per-section status map so that callers can tell a finished load from a pending or failed one.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.layout.ContentScale
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage

import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.UserActivity
import com.obrivex.android.platform.UserProfile

/** The collections of the Me tab, in the order of the tab bar. */
enum class ProfilePartProfileTab(val label: String) {
    /**
     * The tab bar draws these entries in declaration order. Its count lookup is a when expression
     * that must cover every entry, so a new entry will not compile until it is given a count
     * there, or null.
     */
    Works("作品"), Articles("文章"), Saved("收藏"), Liked("点金"), Community("社区"), Activity("动态"),
}

/** The lists a profile's counters open. */
enum class ProfilePartProfileDestination { Following, Followers, ReceivedLikes, Posts }

/** The community tab shows liked or saved posts. */
enum class ProfilePartProfileCollectionType { Liked, Saved }

/**
 * A section's load state (the view model's myContentStatus): a key mapped to null has loaded, a key
 * mapped to a message failed, and a missing key is still loading.
 */
fun contentReady(status: State<Map<String, String?>>, key: String): Boolean =
    status.value.containsKey(key) && status.value[key] == null

/** The tab bar. A count is shown beside its tab's label when known. */
@Composable
fun ProfilePartProfileTabs(
    selected: ProfilePartProfileTab,
    workCount: Long?,
    postCount: Long?,
    favoriteCount: Long?,
    likeCount: Long?,
    activityCount: Long?,
    onSelect: (ProfilePartProfileTab) -> Unit,
) {
    // The row scrolls sideways so that six labels, some with counts beside them, still fit on
    // narrow screens.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The count for each tab is chosen from the matching argument. A null count shows the bare
        // label.
        ProfilePartProfileTab.entries.forEach { tab ->
            val count = when (tab) {
                ProfilePartProfileTab.Works -> workCount
                ProfilePartProfileTab.Articles -> postCount
                ProfilePartProfileTab.Saved -> favoriteCount
                ProfilePartProfileTab.Liked -> likeCount
                ProfilePartProfileTab.Activity -> activityCount
                // Community never gets a count here; its counts appear in the community filters
                // instead.
                ProfilePartProfileTab.Community -> null
            }
            val active = tab == selected
            // For example, Works with a workCount of 12 reads "作品 12", and with null it reads
            // "作品". Clip comes before background and clickable, so both the dark pill of the
            // active tab and the ripple are rounded.
            Text(
                if (count != null) "${tab.label} $count" else tab.label,
                modifier = Modifier.clip(RoundedCornerShape(16.dp))
                    .background(if (active) conceptInk else Color.Transparent)
                    .clickable { onSelect(tab) }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = if (active) Color.White else conceptInk,
                fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                fontSize = 14.sp,
            )
        }
    }
}

/** An empty or failed section: icon, title, text and, when labelled, one action. */
@Composable
fun ProfilePartProfileEmptyState(
    icon: ImageVector,
    title: String,
    body: String,
    actionLabel: String,
    onAction: () -> Unit,
    compact: Boolean = false,
) {
    // Compact mode cuts the vertical padding from 28dp to 12dp so the state fits inside a partly
    // filled section.
    Column(
        Modifier.fillMaxWidth().padding(vertical = if (compact) 12.dp else 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(icon, contentDescription = null, tint = creatorMuted, modifier = Modifier.size(36.dp))
        Text(title, fontWeight = FontWeight.SemiBold, color = conceptInk, fontSize = 15.sp)
        Text(body, color = creatorMuted, fontSize = 13.sp, textAlign = TextAlign.Center)
        // A blank label shows no button, and onAction can then never be called.
        if (actionLabel.isNotBlank()) OutlinedButton(onClick = onAction) { Text(actionLabel) }
    }
}

/** Guests see this under the tabs: sign in, or go back to the home feed. */
@Composable
fun ProfilePartGuestProfilePrompt(onRequestLogin: () -> Unit, onGoHome: () -> Unit, modifier: Modifier = Modifier) {
    // The two buttons sit side by side and are centred under the message.
    Column(modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("登录后查看你的作品、收藏和动态", color = creatorMuted, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(onClick = onRequestLogin) { Text("登录 / 注册") }
            OutlinedButton(onClick = onGoHome) { Text("去首页逛逛") }
        }
    }
}

/** One work of a profile list: icon, title and summary. */
@Composable
fun ProfilePartProfileListingCard(listing: AppListing, onOpen: (AppListing) -> Unit) {
    // The whole row is the tap target and passes its own listing back to onOpen.
    Row(
        Modifier.fillMaxWidth().clip(AppCorners.card).clickable { onOpen(listing) }.padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The icon stays 52dp with a grey backing, so rows line up whether or not the image loads.
        AsyncImage(model = listing.iconUrl, contentDescription = listing.title, modifier = Modifier.size(52.dp).clip(AppCorners.control).background(Color(0xFFF1F1F3)))
        Column(Modifier.weight(1f)) {
            Text(listing.title, fontWeight = FontWeight.SemiBold, color = conceptInk, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank subtitle falls back to the summary. If both are blank the line is empty but
            // still takes its place.
            Text(listing.subtitle.ifBlank { listing.summary }, color = creatorMuted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** One activity entry ("点赞了 …"), with the work's icon when known. */
@Composable
fun ProfilePartProfileActivityRow(item: UserActivity, iconUrl: String, onClick: () -> Unit) {
    // Matching is done on the uppercased action, so "like" and "LIKE" give the same verb. PLAY and
    // RUN share "玩过", and any other action is shown as it came.
    val verb = when (item.action.uppercase()) {
        "LIKE" -> "点赞了"
        "FAVORITE" -> "收藏了"
        "PLAY", "RUN" -> "玩过"
        "COMMENT" -> "评论了"
        "POST" -> "发布了"
        else -> item.action
    }
    // The entire row is clickable. Its target is decided by the caller through onClick.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The 36dp grey box is drawn even without an icon, so titles stay aligned across rows.
        Box(Modifier.size(36.dp).clip(AppCorners.control).background(Color(0xFFF1F1F3))) {
            if (iconUrl.isNotBlank()) AsyncImage(model = iconUrl, contentDescription = null, modifier = Modifier.size(36.dp))
        }
        Column(Modifier.weight(1f)) {
            // The verb and title share one ellipsized line, and a long title is cut at the end.
            Text("$verb ${item.title}", color = conceptInk, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Only the first 16 characters of createdAt are kept, which is the date plus hour and
            // minute of an ISO-like stamp, and the 'T' becomes a space. A shorter string is kept
            // whole.
            Text(item.createdAt.take(16).replace('T', ' '), color = creatorMuted, fontSize = 12.sp)
        }
    }
}

/**
 * The top of the Me tab: banner, avatar, name and bio, the four counters, and the edit, settings,
 * scan and search actions. Signed out, it shows a sign-in call instead of the name.
 */
@Composable
fun ProfilePartProfileHero(
    showQuickActions: Boolean,
    loggedIn: Boolean,
    profile: UserProfile?,
    totalReceivedLikes: Long?,
    onRequestLogin: () -> Unit,
    onSearch: () -> Unit,
    onShowQrLogin: () -> Unit,
    onShowFollowing: () -> Unit,
    onShowFollowers: () -> Unit,
    onShowReceivedLikes: () -> Unit,
    onShowPosts: () -> Unit,
    onEditProfile: () -> Unit,
    onOpenSettings: () -> Unit,
    phoneLandscape: Boolean,
) {
    // Layout from top to bottom: the banner area with the overlapping avatar, then the name block,
    // then the counter row.
    Column(Modifier.fillMaxWidth()) {
        Box(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
            // The 36dp bottom padding comes before the background, so the fill covers only the
            // banner and leaves an empty strip below it. The 72dp avatar, placed at the bottom of
            // the outer box, therefore sits half on the banner and half on that strip.
            Box(Modifier.fillMaxWidth().padding(bottom = 36.dp).background(Color(0xFFFFE8CC))) {
                // With no banner url an empty box of the same height (96dp in phone landscape,
                // 140dp otherwise) is drawn, so the fill and the avatar keep their places.
                if (!profile?.bannerUrl.isNullOrBlank()) {
                    AsyncImage(model = profile?.bannerUrl, contentDescription = null, modifier = Modifier.fillMaxWidth().height(if (phoneLandscape) 96.dp else 140.dp))
                } else {
                    Box(Modifier.fillMaxWidth().height(if (phoneLandscape) 96.dp else 140.dp))
                }
                // The search, scan and settings links sit over the banner's top end corner and are
                // shown whether or not the user is signed in.
                Row(Modifier.align(Alignment.TopEnd).padding(8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("搜索", Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onSearch).padding(8.dp), color = conceptInk, fontSize = 13.sp)
                    Text("扫一扫", Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onShowQrLogin).padding(8.dp), color = conceptInk, fontSize = 13.sp)
                    Text("设置", Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onOpenSettings).padding(8.dp), color = conceptInk, fontSize = 13.sp)
                }
            }
            // A 36dp corner radius on a 72dp box makes a circle. It stays grey when there is no
            // avatar url.
            Box(Modifier.align(Alignment.BottomStart).padding(start = 16.dp).size(72.dp).clip(RoundedCornerShape(36.dp)).background(Color(0xFFE8E8EA))) {
                if (!profile?.avatarUrl.isNullOrBlank()) AsyncImage(model = profile?.avatarUrl, contentDescription = "头像", modifier = Modifier.size(72.dp))
            }
        }
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The name block needs both a signed-in state and a loaded profile. Otherwise the
            // sign-in call is shown, even when a profile object is present.
            if (loggedIn && profile != null) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A blank nickname falls back to the username.
                    Text(profile.nickname.ifBlank { profile.username }, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = conceptInk)
                    // The edit button appears only when showQuickActions is set; signed-in users
                    // can still reach editing by other routes.
                    if (showQuickActions) OutlinedButton(onClick = onEditProfile) { Text("编辑资料") }
                }
                if (profile.username.isNotBlank()) Text("Wovoon 号：${profile.username}", color = creatorMuted, fontSize = 12.sp)
                Text(profile.bio.ifBlank { "还没有简介" }, color = creatorMuted, fontSize = 13.sp)
            } else {
                Text("登录 / 注册", Modifier.clickable(onClick = onRequestLogin), fontSize = 20.sp, fontWeight = FontWeight.Bold, color = conceptInk)
                Text("登录后同步作品、收藏和动态", color = creatorMuted, fontSize = 13.sp)
            }
            // Each counter is given null unless signed in, so signed-out users see "-" everywhere.
            // Received likes come from their own argument rather than from the profile.
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                ProfileCounter("关注", profile?.followingCount.takeIf { loggedIn }, onShowFollowing)
                ProfileCounter("粉丝", profile?.followerCount.takeIf { loggedIn }, onShowFollowers)
                ProfileCounter("获赞", totalReceivedLikes.takeIf { loggedIn }, onShowReceivedLikes)
                ProfileCounter("文章", profile?.postCount.takeIf { loggedIn }, onShowPosts)
            }
        }
    }
}

/**
 * A single counter: the number above the label. The column stays tappable even when the value is
 * unknown.
 */
@Composable
private fun ProfileCounter(label: String, value: Long?, onClick: () -> Unit) {
    Column(Modifier.clip(AppCorners.control).clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // A null value, meaning signed out or not yet loaded, is drawn as "-" instead of 0.
        Text(value?.toString() ?: "-", fontWeight = FontWeight.Bold, color = conceptInk, fontSize = 16.sp)
        Text(label, color = creatorMuted, fontSize = 12.sp)
    }
}

/** The community tab's two filters with their counts (null while the list loads). */
@Composable
fun ProfilePartProfileCollectionFilters(
    selected: ProfilePartProfileCollectionType,
    likedCount: Int?,
    favoriteCount: Int?,
    onSelect: (ProfilePartProfileCollectionType) -> Unit,
) {
    // Each filter is a type paired with its label and count, so one loop draws both chips. A null
    // count shows only the label, and the active chip turns dark with white text.
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(ProfilePartProfileCollectionType.Liked to ("点赞" to likedCount), ProfilePartProfileCollectionType.Saved to ("收藏" to favoriteCount))
            .forEach { (type, labelCount) ->
                val (label, count) = labelCount
                val active = type == selected
                Text(
                    if (count != null) "$label $count" else label,
                    Modifier.clip(RoundedCornerShape(14.dp)).background(if (active) conceptInk else Color(0xFFF1F1F3))
                        .clickable { onSelect(type) }.padding(horizontal = 12.dp, vertical = 5.dp),
                    color = if (active) Color.White else conceptInk, fontSize = 13.sp,
                )
            }
    }
}

/** A count as the profile lists show it (粉丝, 作品). */
internal fun ProfilePartCompactCount(value: Long): String = formatInteractionCount(value)

/** A public profile's round avatar, the default one when there is none; [onClick] null leaves it untappable. */
@Composable
internal fun ProfilePartPublicProfileAvatar(avatarUrl: String, displayName: String, modifier: Modifier, onClick: (() -> Unit)?) {
    // The avatar is clipped to a circle before the optional click. With a null onClick no
    // clickable modifier is added, so it takes no taps and exposes no click action to
    // accessibility services.
    Box(modifier.clip(CircleShape).then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier), contentAlignment = Alignment.Center) {
        if (avatarUrl.isNotBlank()) {
            // Crop fills the circle without stretching, and the content description names the
            // person.
            AsyncImage(model = avatarUrl, contentDescription = "$displayName 的头像", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // With no url the default avatar fills the same circle and is given a description that
            // names the person.
            DefaultUserAvatar(Modifier.fillMaxSize(), "$displayName 的默认头像")
        }
    }
}
