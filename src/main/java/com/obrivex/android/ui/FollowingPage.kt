/*
 * Renders the "my following" and "my followers" screen as a back row, a large title, then either a
 * follower count line or two category tabs, and a body that fills the remaining height. List data,
 * counts, loading flags and errors all arrive as parameters, and every user action leaves through
 * a callback. The only local state is the community total, which FollowedCommunityList hands back
 * through reportCount for the second tab to display. The user body chooses, in order, a spinner,
 * an empty state or a paged LazyColumn. That list always ends with a footer item that offers
 * retry, the next page or an end line.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.UserSocialProfile

// 米白背景
val FollowingBackground = Color(0xFFFAF8F5)
/**
 * Internal rather than private, so other files in the module can read it; here it tints the
 * selected tab underline and the loading spinner.
 */
internal val FollowingAccent = Color(0xFFFF9800)
private val FollowingInk = Color(0xFF17191C)
private val FollowingMuted = Color(0xFF858582)

/**
 * With followers = true, showCommunities is false whatever communitiesSelected says, so the user
 * list is shown, the tabs are replaced by a count line and FollowedCommunityList is never
 * composed. A null userCount means no number is shown: the tab reads just "用户" and the follower
 * line falls back to its generic text.
 */
@Composable
fun FollowingPage(
    vm: AppViewModel,
    users: List<UserSocialProfile>,
    userCount: Long?,
    loading: Boolean,
    loadingMore: Boolean,
    hasMore: Boolean,
    error: String?,
    communitiesSelected: Boolean,
    onCategory: (Boolean) -> Unit,
    onOpenUser: (UserSocialProfile) -> Unit,
    onOpenCommunity: (String) -> Unit,
    onRetry: () -> Unit,
    onLoadMore: () -> Unit,
    onBack: () -> Unit,
    bottomInset: Dp,
    followers: Boolean = false,
) {
    // 作品社区数由 FollowedCommunityList 回传，初始 null 时不显示数字。
    var communityCount by remember { mutableStateOf<Long?>(null) }
    // 粉丝页从不展示作品合集，communitiesSelected 只在关注页（followers==false）生效。
    val showCommunities = !followers && communitiesSelected

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = FollowingBackground,
    ) {
        // TopCenter alignment keeps the width-capped column centred horizontally on wide windows.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            // bottomInset 为 0 时使用导航栏内边距，否则由 bottomInset 留出底部距离。
            val navPadding = if (bottomInset == 0.dp) Modifier.navigationBarsPadding() else Modifier.padding(bottom = bottomInset)
            // widthIn(max = 760.dp) before fillMaxSize caps the width. A 1000dp-wide window gets a
            // 760dp column, while a 400dp phone uses its full 400dp. Status bar padding is applied
            // before the bottom padding chosen above.
            Column(
                modifier = Modifier
                    .widthIn(max = 760.dp)
                    .fillMaxSize()
                    .statusBarsPadding()
                    .then(navPadding),
            ) {
                // 顶部：返回按钮 + “我的”标题。
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 8.dp, end = 20.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Start padding is only 8dp here, so the back button's own touch area sits
                    // near the edge while the texts below use 16dp.
                    AppBackButton(onBack)
                    Text("我的", color = FollowingInk, fontSize = 17.sp)
                }

                Text(
                    text = if (followers) "我的粉丝" else "我的关注",
                    modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 4.dp),
                    color = FollowingInk,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 36.sp,
                )
                // Only the followers page shows a count line under the title; the tabs belong to
                // the following page alone.
                if (followers) {
                    // 粉丝页标题下展示总数，没有分类选择入口。
                    val countText = userCount?.let { "${formatInteractionCount(it)} 位粉丝" } ?: "关注你的人"
                    Text(
                        text = countText,
                        modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp),
                        color = FollowingMuted,
                        fontSize = 16.sp,
                    )
                } else {
                    // 关注页两个分类：用户（数字来自 userCount）+ 作品社区（数字来自 communityCount）。
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .selectableGroup(),
                        horizontalArrangement = Arrangement.spacedBy(28.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Selection reads communitiesSelected directly. This equals
                        // showCommunities on this branch because followers is false here. Each tap
                        // reports the wanted category upward and changes nothing locally; the
                        // caller must pass the new communitiesSelected back in.
                        FollowingCategory(
                            label = "用户",
                            count = userCount,
                            selected = !communitiesSelected,
                            onClick = { onCategory(false) },
                            modifier = Modifier,
                        )
                        // communityCount starts null, so this tab first reads just "作品社区" and
                        // gains a number only after reportCount fires.
                        FollowingCategory(
                            label = "作品社区",
                            count = communityCount,
                            selected = communitiesSelected,
                            onClick = { onCategory(true) },
                            modifier = Modifier,
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))

                // FollowedCommunityList 在关注页始终组合，showCommunities 只控制其可见性；
                // 用户列表仅在未选中作品社区时组合。
                Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    // 用户列表仅在未选中作品社区时组合。
                    if (!showCommunities) {
                        // Branch order matters. An empty list while loading shows the spinner
                        // rather than the empty message. Once any users exist, the list is shown
                        // even during a reload, and the footer decides what appears at the bottom.
                        when {
                            loading && users.isEmpty() -> Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center,
                            ) {
                                CircularProgressIndicator(modifier = Modifier.size(28.dp), color = FollowingAccent)
                            }
                            // An error wins over both empty wordings: the title becomes the
                            // failure text and the error string itself becomes the detail. For
                            // example, error = "timeout" with no users shows "列表暂时加载失败" over
                            // "timeout".
                            users.isEmpty() -> FollowingEmptyState(
                                title = when {
                                    error != null -> "列表暂时加载失败"
                                    followers -> "还没有粉丝"
                                    else -> "还没有关注任何人"
                                },
                                detail = error
                                    ?: if (followers) "有人关注你后，会显示在这里。" else "关注喜欢的创作者后，会显示在这里。",
                                onRetry = onRetry,
                            )
                            else -> LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(
                                    start = 16.dp,
                                    end = 16.dp,
                                    bottom = 20.dp,
                                ),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                // Items are keyed by userId, so the ids in users must be unique;
                                // Compose rejects a duplicate key in one LazyColumn.
                                // SocialUserItemContent returns a function that is then run with
                                // this item scope and the index.
                                items(users.size, key = { users[it].userId }) { index ->
                                    SocialUserItemContent(users, onOpenUser)(this, index)
                                }
                                // The footer is a single extra item after the last user, so it
                                // scrolls with the list instead of staying pinned.
                                item {
                                    FollowingPageFooter(error, loading, loadingMore, onRetry, hasMore, onLoadMore, followers)
                                }
                            }
                        }
                    }
                    // 作品社区列表在关注页始终组合；粉丝页没有作品合集入口。
                    if (!followers) {
                        // Stays composed while the users tab is selected and gets the show flag
                        // instead. Its reportCount callback writes communityCount, which
                        // recomposes the second tab's label.
                        FollowedCommunityList(
                            vm = vm,
                            onOpen = onOpenCommunity,
                            show = showCommunities,
                            reportCount = { total -> communityCount = total },
                        )
                    }
                }
            }
        }
    }
}

/**
 * A tab in the selectableGroup above, exposed with Role.Tab and at least 48dp tall for touch. A
 * count of null gives the bare label; otherwise the formatted number follows one space.
 */
@Composable
private fun FollowingCategory(
    label: String,
    count: Long?,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    Column(
        modifier = modifier
            .heightIn(min = 48.dp)
            .selectable(selected = selected, onClick = onClick, role = Role.Tab),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val countText = count?.let { " ${formatInteractionCount(it)}" } ?: ""
        Text(
            text = label + countText,
            modifier = Modifier
                .padding(top = 8.dp, bottom = 10.dp),
            color = if (selected) FollowingInk else FollowingMuted,
            fontSize = 16.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )

        // The underline is always laid out and only turns transparent when unselected. The tab's
        // height therefore stays the same when selection moves.
        Box(
            modifier = Modifier
                .width(36.dp)
                .height(3.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(if (selected) FollowingAccent else Color.Transparent),
        )
    }
}

/**
 * A tappable white card with a 52dp circle-clipped avatar slot, a text column and a right column
 * holding the action label with a chevron and a status chip. The whole card calls onOpen; the
 * action label has no click of its own.
 */
@Composable
internal fun FollowingCard(
    name: String,
    description: String,
    actionLabel: String,
    status: String,
    onOpen: () -> Unit,
    avatar: @Composable () -> Unit,
) {
    // 标题与描述单行显示，溢出用省略号。
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen),
        shape = AppCorners.card,
        color = Color.White,
    ) {
        Row(modifier = Modifier.padding(start = 14.dp, end = 14.dp, top = 10.dp, bottom = 10.dp), verticalAlignment = Alignment.Top) {
            Box(modifier = Modifier.size(52.dp).clip(CircleShape), contentAlignment = Alignment.Center) { avatar() }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column whatever width the avatar and right column leave.
            // Long names ellipsize there instead of pushing the action column off the card.
            Column(modifier = Modifier.weight(1f).padding(top = 6.dp, end = 8.dp)) {
                Text(name, color = FollowingInk, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(5.dp))
                Text(description, color = Color(0xFF70716E), fontSize = 14.sp, lineHeight = 20.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Column(horizontalAlignment = Alignment.End) {
                Row(modifier = Modifier.heightIn(min = 32.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(actionLabel, color = Color(0xFF636461), fontSize = 14.sp, lineHeight = 20.sp)
                    Spacer(Modifier.width(3.dp))
                    // A null content description leaves the chevron out of accessibility;
                    // actionLabel beside it carries the meaning.
                    Icon(Icons.Default.ChevronRight, null, modifier = Modifier.size(16.dp), tint = Color(0xFF636461))
                }
                Spacer(Modifier.height(4.dp))
                Surface(shape = AppCorners.card, color = Color(0xFFE9EBEF)) {
                    FollowingCardStatus(status)
                }
            }
        }
    }
}

/** The last item: retry after an error, the next page while more remain, else the end line. */
@Composable
private fun LazyItemScope.FollowingPageFooter(
    error: String?,
    loading: Boolean,
    loadingMore: Boolean,
    onRetry: () -> Unit,
    hasMore: Boolean,
    onLoadMore: () -> Unit,
    followers: Boolean,
) {
    // Cases are checked in order, so an error shows retry even when more pages remain. With no
    // error, no more pages and loading still true, no case matches and the footer draws nothing.
    // Both footer helpers return functions that are then run with this item scope.
    when {
        error != null -> ProfileSocialLoadMoreButton(onRetry, error)(this)
        hasMore -> ProfileSocialLoadMoreItem(loadingMore, onLoadMore)(this)
        // The followers page passes its own end text; the following page keeps the default.
        !loading -> if (followers) FollowingListEnd("已显示全部粉丝") else FollowingListEnd()
    }
}

/** The grey chip under a card's action. */
@Composable
private fun FollowingCardStatus(status: String) {
    Text(status, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), color = Color(0xFF636461), fontSize = 11.sp)
}

/**
 * Centred end-of-list marker: the text sits between two 28dp divider lines, with 12dp of space on
 * each side.
 */
@Composable
internal fun FollowingListEnd(text: String = "已显示全部关注") {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 18.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        HorizontalDivider(modifier = Modifier.width(28.dp), color = Color(0xFFD9D8D5))
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 12.dp),
            color = FollowingMuted,
            fontSize = 12.sp,
        )
        HorizontalDivider(modifier = Modifier.width(28.dp), color = Color(0xFFD9D8D5))
    }
}

/**
 * Fills the whole body and centres its content both ways, so it works as the full-page empty or
 * error view.
 */
@Composable
internal fun FollowingEmptyState(title: String, detail: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = FollowingInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text(detail, color = FollowingMuted, fontSize = 13.sp)
        TextButton(onClick = onRetry, shape = AppCorners.control) {
        }
    }
}
