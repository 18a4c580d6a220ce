/*
 * Shows a public author's profile content: the works and posts tabs, the metrics row, the follow
 * and message buttons, a paged post list and a full-screen post detail overlay.
 * rememberPublicAuthorContent owns one PublicAuthorContentState per author and account version. It
 * reloads the author's works and fetches post pages whenever state.request is incremented. The tab
 * switch and the list's retry and load-more buttons only bump that counter, so every fetch goes
 * through one LaunchedEffect. Opening a post sets detailOpen, which shows the overlay and turns
 * false both playbackEnabled and the flag passed to the work-likes helper until back clears it.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException

@Composable
internal fun rememberPublicAuthorContent(vm: AppViewModel, authorId: String): PublicAuthorContentState {
    val accountVersion by vm.communityAccountVersion.collectAsState()
    // Changing the author or the account version discards the old state, so posts, cursor and
    // flags restart empty.
    val state = remember(authorId, accountVersion) { PublicAuthorContentState() }
    val playbackEnabled = authorId.isNotBlank() && LocalVideoPlaybackEnabled.current && !state.detailOpen
    // Keyed on author and account version, the block reloads allWorks. playbackEnabled is false
    // for a blank author id, when local playback is off, or while a post is open.
    LiveStateSync(authorId to accountVersion, playbackEnabled) {
        state.allWorks = vm.publicAuthorWorks(authorId)
    }

    // Each increment of request reruns the block, and a key change cancels a fetch still in
    // flight.
    LaunchedEffect(state, state.request) {
        // A counter of zero means no load has been asked for yet, so the first composition fetches
        // nothing.
        if (state.request == 0) return@LaunchedEffect
        state.loading = true
        state.error = null
        try {
            val response = communityRead {
                vm.readCommunityProfilePage {
                    vm.communityRequest {
                        // Asks for 20 posts after the current cursor, which is the value left by
                        // the previous page.
                        it.profilePosts(authorId, state.cursor, 20)
                    }
                }
            }
            // Appending and then applying distinctBy keeps the first copy of each id, so a page
            // that overlaps the previous one adds no duplicates.
            state.posts = (state.posts + response.items).distinctBy { it.id }
            // More pages are offered only with a new non-null cursor. For example, a cursor "a"
            // answered with nextCursor "a" gives hasMore false, which stops a loop over the same
            // page.
            state.hasMore = response.hasMore && response.nextCursor != null && response.nextCursor != state.cursor
            state.cursor = response.nextCursor
            state.loaded = true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Falls back to a fixed retry message when the exception has no message.
            state.error = error.message ?: "帖子加载失败，请重试"
        } finally {
            // loading is cleared on success, on failure and on cancellation alike.
            state.loading = false
        }
    }
    return state
}

@Composable
internal fun rememberPublicAuthorWorkLikes(vm: AppViewModel, state: PublicAuthorContentState): Long? {
    val revision by vm.workMetricsRevision.collectAsState()
    val allWorks = state.allWorks
    // Metrics are rebuilt when the works list changes or the view model's metrics revision ticks.
    val metrics = remember(allWorks, revision) {
        state.allWorks?.map { vm.knownWorkMetrics(it) }
    }
    // The helper is told whether the post detail is closed.
    return rememberDisplayedAuthorWorkLikes(metrics, state.detailOpen.not())
}

@Composable
internal fun PublicAuthorContentTabs(
    state: PublicAuthorContentState,
    workCount: Long?,
    knownPostCount: Long?,
) {
    // A fully loaded list gives an exact count. Otherwise the known count is used, but never below
    // what is already loaded: known 5 with 8 loaded shows 8. Null leaves the tab label without a
    // number.
    val postCount = when {
        state.loaded && !state.hasMore -> state.posts.size.toLong()
        knownPostCount != null -> maxOf(knownPostCount, state.posts.size.toLong())
        else -> null
    }
    val workSuffix = workCount?.let { " ${formatInteractionCount(it)}" }.orEmpty()
    val postSuffix = postCount?.let { " ${formatInteractionCount(it)}" }.orEmpty()
    ProfileContentMotionTabs(
        selected = if (state.postsSelected) ProfilePartProfileTab.Articles else ProfilePartProfileTab.Works,
        onSelect = { selected ->
            state.postsSelected = selected == ProfilePartProfileTab.Articles
            if (
                state.postsSelected &&
                !state.loaded &&
                !state.loading &&
                state.error == null
            ) {
                // Choosing the posts tab starts the first load only if nothing is loaded, nothing
                // is in flight and there is no error. After an error, only the list's retry button
                // reloads.
                state.request += 1
            }
        },
        tabs = listOf(
            ProfilePartProfileTab.Works to "作品$workSuffix",
            ProfilePartProfileTab.Articles to "帖子$postSuffix",
        ),
    )
}
@Composable
internal fun PublicAuthorMetrics(follows: Long?, following: Long?, followers: Long?) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // None of the three metrics gets an onClick, so the row is not tappable.
        ProfilePartMetric(follows, "获赞", null, Modifier.weight(1f), true)
        ProfilePartProfileMetricDivider()
        ProfilePartMetric(following, "关注", null, Modifier.weight(1f), true)
        ProfilePartProfileMetricDivider()
        ProfilePartMetric(followers, "粉丝", null, Modifier.weight(1f), true)
    }
}

/** One counter of a profile's metrics row: the number over its label; a tap runs onClick. */
@Composable
internal fun ProfilePartMetric(value: Long?, label: String, onClick: (() -> Unit)?, modifier: Modifier, compact: Boolean) {
    // The clickable modifier is added only when onClick is non-null.
    Column(
        modifier.then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null value shows a dash; compact numbers use the shared interaction format.
        Text(value?.let { if (compact) formatInteractionCount(it) else it.toString() } ?: "—", fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
    }
}

@Composable
internal fun ProfilePartProfileMetricDivider() {
    // A 1 by 22 dp vertical rule separates the metric columns.
    Box(Modifier.width(1.dp).height(22.dp).background(Color(0xFFE8E8E8)))
}

@Composable
internal fun PublicAuthorActions(
    isFollowing: Boolean,
    isMutual: Boolean,
    followBusy: Boolean = false,
    onFollow: () -> Unit,
    onMessage: () -> Unit,
) {
    val height = 37.dp
    val shape = RoundedCornerShape(4.dp)
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // While followBusy is set, the button is disabled and a spinner replaces its label, which
        // blocks repeat taps during a follow request.
        Button(
            onClick = onFollow,
            enabled = !followBusy,
            modifier = Modifier.weight(1f).height(height),
            shape = shape,
            colors = ButtonDefaults.buttonColors(
                containerColor = FollowButtonColors.background(isFollowing),
                contentColor = FollowButtonColors.content(isFollowing),
            ),
            contentPadding = PaddingValues(horizontal = 12.dp),
        ) {
            if (followBusy) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            } else {
                Text(if (isFollowing) "已关注" else "+ 关注", fontSize = 16.sp, maxLines = 1)
            }
        }
        FilledIconButton(
            onClick = onMessage,
            modifier = Modifier.size(height),
            shape = shape,
            colors = IconButtonDefaults.filledIconButtonColors(containerColor = Color(0xFFF2F2F2)),
        ) {
            Icon(Icons.Outlined.ChatBubbleOutline, contentDescription = "私信")
        }
    }
}

internal fun LazyListScope.publicAuthorPosts(
    state: PublicAuthorContentState,
    vm: AppViewModel,
) {
    // Keys come from post ids, which the distinctBy in the loader keeps unique, as lazy list keys
    // must be.
    items(state.posts, key = { "author_post_${it.id}" }) { post ->
        val communityVersion by vm.communityMetricsRevision.collectAsState()
        // Each row reapplies the latest known metrics whenever the community metrics revision
        // changes.
        val displayedPost = remember(post, communityVersion) { vm.knownCommunityMetrics(post) }
        ProfilePostRow(displayedPost) {
            vm.openCommunityPost(displayedPost.id)
            // Opening the post in the view model comes first; setting detailOpen then shows
            // PublicAuthorPostOverlay.
            state.detailOpen = true
        }
    }
    // The footer checks cases in order: loading, then error, then loaded and empty, then more
    // pages, then the end. Before the first request it stays blank.
    item(key = "author_posts_status") {
        Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            if (state.loading) {
                CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 2.dp)
            } else if (state.error != null) {
                Text(state.error.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant)
                TextButton(
                    onClick = { state.request += 1 },
                    shape = AppCorners.control,
                ) {
                    Text("重试")
                }
            } else if (state.loaded && state.posts.isEmpty()) {
                Text("TA 还没有公开发布的帖子", color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else if (state.loaded && state.hasMore) {
                TextButton(
                    onClick = { state.request += 1 },
                    shape = AppCorners.control,
                ) {
                    Text("加载更多")
                }
            } else if (state.loaded) {
                Text("已显示全部帖子", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

@Composable
internal fun PublicAuthorPostOverlay(
    state: PublicAuthorContentState,
    model: AppViewModel,
    onRequestLogin: () -> Unit,
) {
    // The back action closes the post in the view model and clears detailOpen, which hides the
    // overlay and sets playbackEnabled and the likes flag true again.
    if (state.detailOpen) {
        CommunityScreen(
            vm = model,
            modifier = Modifier.fillMaxSize(),
            bottomInset = 0.dp,
            onRequestLogin = onRequestLogin,
            onAuthorClick = {},
            onBack = {
                model.closeCommunityPost()
                state.detailOpen = false
            },
            backEnabled = true,
            motionActive = true,
            followedEntry = 0L,
            onOpenWork = {},
        )
    }
}
