/*
 * Compose building blocks for an app store's review section and a public author profile page. The
 * review overview card shows a rating summary with one bar per star level. The toolbar sends fixed
 * filter and sort keys ("all", "good", "replied", "latest", "hot") through callbacks, and the
 * caller keeps that state. Review cards, reply rows and action links hold no state; every user
 * action goes up through a lambda. The editor dialogs keep their draft text in remembered state,
 * check it, and pass only the final values to onSubmit; the reply and report dialogs share
 * homeStoreSimpleTextDialog. The author page merges the optional social profile with fields from
 * the author's listing, using profile values first when they are not blank.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.AppReview
import com.obrivex.android.platform.AppReviewReply
import com.obrivex.android.platform.ReviewStats
import com.obrivex.android.platform.UserSocialProfile

/**
 * Draws a header row with the title, a summary line, and either the write button or a notice.
 * Below it sit a large average with stars, and five bars from 5 stars down to 1. The summary line
 * and the bars read stats.totalCount, while the count under the average also takes the caller's
 * total into account.
 */
@Composable
fun homeStoreReviewOverview(
    stats: ReviewStats,
    total: Long,
    canWrite: Boolean,
    writeLabel: String,
    onWrite: () -> Unit
) {
    PremiumCard(Modifier.fillMaxWidth(), radius = 10.dp) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("评论与评分", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    // The "avg · count" summary appears only when totalCount is above zero; with
                    // no reviews the empty-state prompt appears instead.
                    Text(
                        if (stats.totalCount > 0) "${homeStoreFormatRating(stats.avgRating)} 分 · ${stats.totalCount} 条评价" else "还没有评价，等你来点亮第一颗星",
                        color = MaterialTheme.colorScheme.secondary,
                        fontSize = 12.sp
                    )
                }
                // When canWrite is false, the button is replaced by plain text, so this card then
                // offers no way to call onWrite.
                if (canWrite) {
                    Button(
                        onClick = onWrite,
                        shape = AppCorners.control,
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)
                    ) { Text(writeLabel) }
                } else {
                    Text("作者不可评价", color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp)
                }
            }
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.width(104.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        homeStoreFormatRating(stats.avgRating),
                        color = Brand.cyan,
                        fontSize = 42.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 44.sp
                    )
                    homeStoreRatingStars(stats.avgRating, size = 16)
                    // Shows the larger of total and stats.totalCount. For example, total 12 with
                    // totalCount 10 shows 12, and total 0 with totalCount 10 shows 10.
                    Text(
                        "${total.coerceAtLeast(stats.totalCount)} 条评价",
                        color = MaterialTheme.colorScheme.secondary,
                        fontSize = 11.sp
                    )
                }
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each bar's share is the count for that rating divided by stats.totalCount,
                    // not by total. For example, 3 five-star reviews out of a totalCount of 10
                    // fill 0.3 of the bar.
                    for (rating in 5 downTo 1) {
                        homeStoreRatingBarRow(rating, stats.homeStoreCountFor(rating), stats.totalCount)
                    }
                }
            }
        }
    }
}

/**
 * Takes the current filter and sort keys and marks a pill as selected when its key matches. A tap
 * reports that pill's fixed key through onFilter or onSort. If a key matches none of the pills, no
 * pill in that group is highlighted.
 */
@Composable
fun homeStoreReviewToolbar(
    filter: String,
    sort: String,
    onFilter: (String) -> Unit,
    onSort: (String) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The filter pills sit in a LazyRow so they can scroll sideways on narrow screens. The two
        // sort pills sit in a plain Row.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            item { homeStoreReviewPill("全部", filter == "all") { onFilter("all") } }
            item { homeStoreReviewPill("好评 4-5", filter == "good") { onFilter("good") } }
            item { homeStoreReviewPill("有回复", filter == "replied") { onFilter("replied") } }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            homeStoreReviewPill("最新", sort == "latest") { onSort("latest") }
            homeStoreReviewPill("热度", sort == "hot") { onSort("hot") }
        }
    }
}

/**
 * Being selected changes the fill, the border colour, the text colour and the font weight. The
 * border uses primary or outline, both at 45% alpha.
 */
@Composable
fun homeStoreReviewPill(
    text: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = AppCorners.tag,
        color = if (selected) Color(0xFFEFF2F6) else MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, (if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline).copy(alpha = 0.45f))
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
        )
    }
}

/**
 * One row per star level: a label, a progress bar, then the raw count in a fixed 34dp slot.
 */
@Composable
fun homeStoreRatingBarRow(rating: Int, count: Long, total: Long) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("$rating 星", modifier = Modifier.width(30.dp), color = MaterialTheme.colorScheme.secondary, fontSize = 11.sp)
        // When total is zero or less the progress is 0f, which avoids dividing by zero. Otherwise
        // progress is count divided by total; for example, 4 out of 16 gives 0.25.
        LinearProgressIndicator(
            progress = { if (total <= 0) 0f else count.toFloat() / total.toFloat() },
            modifier = Modifier.weight(1f).height(7.dp).clip(AppCorners.control),
            color = Brand.cyan,
            trackColor = MaterialTheme.colorScheme.surfaceVariant
        )
        Text(count.toString(), modifier = Modifier.width(34.dp).padding(start = 8.dp), color = MaterialTheme.colorScheme.secondary, fontSize = 11.sp)
    }
}

/**
 * Wraps HomeStoreReviewCardContent in a bordered card surface and passes every argument through
 * unchanged. The reply list and whether it is expanded both come from the caller, which must
 * update them through onToggleReplies.
 */
@Composable
fun homeStoreReviewCard(
    review: AppReview,
    replies: List<AppReviewReply>,
    repliesExpanded: Boolean,
    onToggleLike: () -> Unit,
    onToggleReplies: () -> Unit,
    onReply: (AppReviewReply) -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onReport: () -> Unit,
    onToggleReplyLike: (AppReviewReply) -> Unit,
    onDeleteReply: (AppReviewReply) -> Unit,
    onReportReply: (AppReviewReply) -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 7.dp),
        shape = AppCorners.card,
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
        tonalElevation = 0.dp,
        shadowElevation = 1.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.28f))
    ) {
        HomeStoreReviewCardContent(
            review = review,
            onToggleLike = onToggleLike,
            repliesExpanded = repliesExpanded,
            onToggleReplies = onToggleReplies,
            onReply = onReply,
            onEdit = onEdit,
            onDelete = onDelete,
            onReport = onReport,
            replies = replies,
            onToggleReplyLike = onToggleReplyLike,
            onDeleteReply = onDeleteReply,
            onReportReply = onReportReply
        )
    }
}

@Composable
fun homeStoreReplyRow(
    reply: AppReviewReply,
    onToggleLike: () -> Unit,
    onReply: () -> Unit,
    onDelete: () -> Unit,
    onReport: () -> Unit
) {
    Row(verticalAlignment = Alignment.Top) {
        homeStoreReviewAvatar(reply.avatarUrl, reply.homeStoreDisplayName(), Modifier.size(26.dp))
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(reply.homeStoreDisplayName(), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                if (reply.isAuthor) homeStoreAuthorBadge(small = true)
                // The @mention is shown only when replyToUserId is not blank. The name comes from
                // homeStoreTargetName, not from the id.
                if (reply.replyToUserId.isNotBlank()) {
                    Text("@${reply.homeStoreTargetName()}", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
                }
            }
            Text(reply.content, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, lineHeight = 18.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // An empty createdAt leaves out the timestamp, and the actions move left to fill
                // the space.
                if (reply.createdAt.isNotEmpty()) {
                    Text(reply.createdAt, color = MaterialTheme.colorScheme.secondary, fontSize = 10.sp)
                }
                // The label prefix depends on likedByMe. The number comes from
                // formatInteractionCount in both cases, and the whole tap is handed to
                // onToggleLike.
                homeStoreReviewAction(
                    text = if (reply.likedByMe) "已赞 ${formatInteractionCount(reply.likeCount)}" else "赞 ${formatInteractionCount(reply.likeCount)}",
                    selected = reply.likedByMe,
                    onClick = onToggleLike
                )
                homeStoreReviewAction("回复", onClick = onReply)
                if (reply.mineEditable) {
                    homeStoreReviewAction("删除", danger = true, onClick = onDelete)
                } else {
                    homeStoreReviewAction("举报", onClick = onReport)
                }
            }
        }
    }
}

/**
 * A clickable text link. For colour, danger comes first, then selected, then the default secondary
 * colour. Weight depends only on selected, so a selected danger action is error-coloured and
 * semibold.
 */
@Composable
fun homeStoreReviewAction(
    text: String,
    selected: Boolean = false,
    danger: Boolean = false,
    onClick: () -> Unit
) {
    Text(
        text,
        modifier = Modifier.clickable(onClick = onClick),
        color = when {
            danger -> MaterialTheme.colorScheme.error
            selected -> MaterialTheme.colorScheme.primary
            else -> MaterialTheme.colorScheme.secondary
        },
        fontSize = 12.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
    )
}

/**
 * A blank url falls back to DefaultUserAvatar, with a description built from name. Any other url
 * is loaded by AsyncImage and cropped to fill the circle. The surface has no size of its own, so
 * callers set it through modifier; for example, reply rows pass 26dp.
 */
@Composable
fun homeStoreReviewAvatar(
    url: String,
    name: String,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier,
        shape = CircleShape,
        color = Color(0xFFEFF2F6),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.22f))
    ) {
        if (url.isNotBlank()) {
            AsyncImage(url, name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            DefaultUserAvatar(Modifier.fillMaxSize(), "$name 的默认头像")
        }
    }
}

/**
 * small only shrinks the label from 10sp to 9sp, which suits compact reply rows.
 */
@Composable
fun homeStoreAuthorBadge(small: Boolean = false) {
    Surface(
        shape = AppCorners.tag,
        color = Color(0xFFEFF2F6),
        border = BorderStroke(1.dp, Brand.cyan.copy(alpha = 0.35f))
    ) {
        Text(
            "作者",
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
            color = Brand.cyan,
            fontSize = if (small) 9.sp else 10.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
fun homeStoreMetaChip(text: String) {
    Surface(shape = AppCorners.tag, color = MaterialTheme.colorScheme.surfaceVariant) {
        Text(text, modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp), color = MaterialTheme.colorScheme.secondary, fontSize = 10.sp)
    }
}

/**
 * Star i, counting from 0, is filled when rating is at least i + 0.75, and there are no half
 * stars. For example, 3.7 fills 3 stars because the fourth needs 3.75; 3.75 fills 4; 0 fills none;
 * anything at or above 4.75 fills all five.
 */
@Composable
fun homeStoreRatingStars(rating: Double, size: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(1.dp), verticalAlignment = Alignment.Top) {
        repeat(5) { index ->
            val icon = if (rating >= index + 0.75) Icons.Default.Star else Icons.Default.StarBorder
            Icon(icon, null, modifier = Modifier.size(size.dp), tint = Brand.amber)
        }
    }
}

/**
 * A null homeStoreInitial opens an empty form for a new review; a non-null one fills the form for
 * editing. The draft state is keyed on the review id, so opening a different review resets it.
 * Recomposing with the same id keeps what the user has typed.
 */
@Composable
fun homeStoreReviewEditorDialog(
    homeStoreInitial: AppReview?,
    onDismiss: () -> Unit,
    onSubmit: (Int, String) -> Unit
) {
    // A stored rating outside 1..5 falls back to 5; for example, an initial rating of 0 opens the
    // form with 5 stars.
    val ratingState = remember(homeStoreInitial?.id) { mutableStateOf(homeStoreInitial?.rating?.takeIf { it in 1..5 } ?: 5) }
    val contentState = remember(homeStoreInitial?.id) { mutableStateOf(homeStoreInitial?.content ?: "") }
    val rating by ratingState
    val content by contentState
    // The content must hold at least 5 characters after trimming, so surrounding spaces do not
    // count. onSubmit receives the content as HomeStoreReviewEditorContent trims it, with the rating.
    val canSubmit = rating in 1..5 && content.trim().length >= 5
    // With usePlatformDefaultWidth off, the dialog can use the full width. The Box then pins the
    // card to the bottom, with an 18dp margin on every side.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(modifier = Modifier.fillMaxSize().padding(18.dp), contentAlignment = Alignment.BottomCenter) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = AppCorners.card,
                color = Brand.cardLight.copy(alpha = 0.98f),
                tonalElevation = 0.dp,
                shadowElevation = 2.dp,
                border = BorderStroke(1.dp, Color(0xFFE3E6EF))
            ) {
                HomeStoreReviewEditorContent(
                    review = homeStoreInitial,
                    content = contentState,
                    rating = ratingState,
                    onDismiss = onDismiss,
                    onSubmit = onSubmit,
                    canSubmit = canSubmit
                )()
            }
        }
    }
}

/**
 * The draft is remembered without a key. It lasts while the dialog stays composed and starts empty
 * each time the dialog enters composition. Input is cut to 500 characters, and the trimmed text is
 * sent.
 */
@Composable
fun homeStoreReplyEditorDialog(
    homeStoreTargetName: String,
    onDismiss: () -> Unit,
    onSubmit: (String) -> Unit
) {
    var content by remember { mutableStateOf("") }
    homeStoreSimpleTextDialog(
        title = "回复 $homeStoreTargetName",
        placeholder = "写下你的回复",
        value = content,
        onValueChange = { content = it.take(500) },
        canSubmit = content.trim().isNotBlank(),
        submitText = "发送",
        onDismiss = onDismiss,
        onSubmit = { onSubmit(content.trim()) }
    )
}

/**
 * The reason is cut to 200 characters as it is typed. Submitting needs at least 2 characters after
 * trimming; for example, " a " is refused. The trimmed reason is what gets sent.
 */
@Composable
fun homeStoreReportDialog(
    onDismiss: () -> Unit,
    onSubmit: (String) -> Unit
) {
    var reason by remember { mutableStateOf("") }
    homeStoreSimpleTextDialog(
        title = "举报内容",
        placeholder = "比如：广告 / 辱骂 / 与应用无关",
        value = reason,
        onValueChange = { reason = it.take(200) },
        canSubmit = reason.trim().length >= 2,
        submitText = "提交举报",
        onDismiss = onDismiss,
        onSubmit = { onSubmit(reason.trim()) }
    )
}

/**
 * A shared dialog frame that holds no state. The value and canSubmit come from the caller, so all
 * limits and checks live in the wrapper that calls it; this function only places the content on a
 * card surface.
 */
@Composable
fun homeStoreSimpleTextDialog(
    title: String,
    placeholder: String,
    value: String,
    onValueChange: (String) -> Unit,
    canSubmit: Boolean,
    submitText: String,
    onDismiss: () -> Unit,
    onSubmit: () -> Unit
) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = AppCorners.card,
            color = Brand.cardLight.copy(alpha = 0.98f),
            tonalElevation = 0.dp,
            shadowElevation = 2.dp,
            border = BorderStroke(1.dp, Color(0xFFE3E6EF))
        ) {
            HomeStoreSimpleTextDialogContent(
                title = title,
                value = value,
                onValueChange = onValueChange,
                placeholder = placeholder,
                onDismiss = onDismiss,
                onSubmit = onSubmit,
                canSubmit = canSubmit,
                submitText = submitText
            )
        }
    }
}
/**
 * Works out display fields from the optional profile, falling back to the author listing. It then
 * builds a centred page column, a lazy list with the hero, the works section and the post rows,
 * plus an overlay and a more-menu sheet drawn outside the page surface.
 */
@Composable
fun homeStoreAuthorProfilePage(
    content: PublicAuthorContentState,
    vm: AppViewModel,
    onRequestLogin: () -> Unit,
    authorListing: AppListing,
    profile: UserSocialProfile?,
    apps: List<AppListing>,
    loading: Boolean,
    error: String?,
    // Not read by this page.
    flag: Boolean,
    ownProfile: Boolean,
    bottomInset: Dp,
    onClose: () -> Unit,
    onToggleFollow: () -> Unit,
    onRetry: () -> Unit,
    onMessage: () -> Unit,
    onReport: () -> Unit,
    onOpenApp: (AppListing) -> Unit
) {
    // Uses the nickname if it is not blank, else the username, else authorName. The default
    // creator label applies when this chain ends up null or blank, for example when profile is
    // null, and authorName is also blank.
    val displayName = profile?.nickname?.ifBlank { profile?.username }?.ifBlank { authorListing.authorName }?.takeIf { it.isNotBlank() }
        ?: authorListing.authorName.ifBlank { "Wovoon 创作者" }
    // Trims the name first, then removes one leading "@". For example, " @dev " becomes "dev";
    // reversing the two steps would leave the "@" in place.
    val username = profile?.username.orEmpty().ifBlank { authorListing.authorName }.trim().removePrefix("@")
    val avatarUrl = profile?.avatarUrl.orEmpty().ifBlank { authorListing.authorAvatarUrl }
    val bannerUrl = profile?.bannerUrl.orEmpty().ifBlank { authorListing.authorBannerUrl }
    val bio = profile?.bio.orEmpty().ifBlank { authorListing.authorBio }
    // With a profile, workCount is raised to at least the number of loaded apps; for example,
    // workCount 3 with 5 apps shows 5. Without a profile, the count is apps.size, but it is null
    // while loading, so no premature zero is shown.
    val postCount = profile?.workCount?.coerceAtLeast(apps.size.toLong())
        ?: apps.size.toLong().takeUnless { loading }
    val likesReceived = rememberPublicAuthorWorkLikes(vm, content)
    val following = profile?.followingByMe == true
    // The menu's open state is keyed on authorId, so moving to another author closes it.
    val menuExpanded = remember(authorListing.authorId) { mutableStateOf(false) }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            AuthorProfilePageContent(
                bottomInset = bottomInset.value,
                authorHandle = username,
                bio = bio,
                ownProfile = ownProfile,
                moreMenuOpen = menuExpanded,
                authorName = displayName,
                avatarUrl = avatarUrl,
                bannerUrl = bannerUrl,
                onClose = onClose,
                receivedLikes = likesReceived,
                profile = profile,
                followed = following,
                mutual = profile?.mutual == true,
                onToggleFollow = onToggleFollow,
                onMessage = onMessage,
                content = content,
                workCount = postCount,
                vm = vm,
                loading = loading,
                apps = apps,
                error = error,
                onRetry = onRetry,
                onOpenApp = onOpenApp,
            )(this)
        }
    }
    // The overlay and the more-menu sheet come after the Surface, so they are drawn on top of the
    // page.
    PublicAuthorPostOverlay(content, vm, onRequestLogin)
    if (menuExpanded.value) {
        // When username is blank, the sheet shows a generic page label instead of an "@" handle.
        val menuUsername = if (username.isBlank()) "Wovoon 创作者主页" else "Wovoon 号 · @$username"
        PublicAuthorMoreSheet(
            authorName = displayName,
            identityLine = menuUsername,
            onDismiss = { menuExpanded.value = false },
            onMessage = onMessage,
            onReport = onReport
        )
    }
}

/**
 * A centred pair of a bold value above a smaller secondary label. Callers give it a weight or
 * width through modifier.
 */
@Composable
fun homeStoreAuthorStatCell(value: String, label: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = MaterialTheme.colorScheme.onSurface, fontSize = 21.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(3.dp))
        Text(label, color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp)
    }
}

/**
 * A thin wrapper that shows an author's app with the shared AppListingBasicInfoRow.
 */
@Composable
fun homeStoreAuthorAppRow(
    app: AppListing,
    onClick: () -> Unit
) {
    AppListingBasicInfoRow(listing = app, onClick = onClick)
}
