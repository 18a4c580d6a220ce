package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import com.obrivex.android.platform.AppVersionRecord
import com.obrivex.android.platform.CommunityPostSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WorkUpdatesContentRenderPost(
    private val reading: androidx.compose.runtime.MutableState<UpdateReading?>,
    private val loggedIn: androidx.compose.runtime.State<Boolean>,
    private val onLogin: () -> Unit,
    private val likeBusy: androidx.compose.runtime.MutableState<Set<String>>,
    private val scope: CoroutineScope,
    private val accountVersion: androidx.compose.runtime.State<Long>,
    private val vm: AppViewModel,
    private val values: androidx.compose.runtime.MutableState<List<CommunityPostSummary>>,
    private val actionPost: androidx.compose.runtime.MutableState<CommunityPostSummary?>,
    private val onRead: (String) -> Unit,
    private val ownerId: String,
    private val history: androidx.compose.runtime.MutableState<List<AppVersionRecord>>,
) {
    @Composable
    operator fun invoke(post: CommunityPostSummary, isHighlighted: Boolean) {
        // A formal release post is current when its source version is the record flagged as current
        val isCurrentRelease = post.formalType == "FORMAL_RELEASE" && history.value.any { it.currentVersion && it.versionName == post.sourceVersionName }
        // Liking is blocked while a request for this post is in flight. When logged in, it also
        // needs likedByMe to be known (non-null). When logged out it stays enabled so a tap can
        // route to login.
        val canLike = post.id !in likeBusy.value && (!loggedIn.value || post.likedByMe != null)
        val onOpen = remember(reading, post) { { reading.value = UpdateReading(post.title, postId = post.id) } }
        // State objects are captured, so login and busy status are read at tap time, not when the
        // lambda is built.
        val onLike = remember(loggedIn, onLogin, likeBusy, post, scope, accountVersion, vm, values) {
            WorkUpdatesRenderPostLambda(onLogin, post, scope, loggedIn, likeBusy, vm, accountVersion, values)
        }
        val onAction = remember(actionPost, post) { { actionPost.value = post } }
        val onReadPost = remember(onRead, post) { { onRead(post.id) } }
        // The card opens the reading; its comment action opens the post. Entries sit in the caller's
        // timeline, so the node draws none; a highlighted post (under its reading) shows only its footer.
        WorkUpdateNode(
            post = post,
            onRead = onOpen,
            onLike = onLike,
            likeEnabled = canLike,
            onMore = onAction,
            onComment = onReadPost,
            currentVersion = isCurrentRelease,
            footerOnly = isHighlighted,
            ownerId = ownerId,
            showTimeline = false,
        )
    }
}

/** An update post's like: signed out it asks for login, else it likes the post unless a like is in flight. */
internal fun renderPostLike(
    onLogin: () -> Unit,
    post: CommunityPostSummary,
    scope: CoroutineScope,
    loggedIn: State<*>,
    likeBusy: MutableState<Set<String>>,
    vm: AppViewModel,
    accountVersion: State<Long>,
    values: MutableState<List<CommunityPostSummary>>,
) {
    if (loggedIn.value != true) {
        onLogin()
    } else if (post.id !in likeBusy.value) {
        // The post is marked busy before the coroutine launches, so a second tap
        // before likePost runs is ignored rather than sending a duplicate request.
        likeBusy.value = likeBusy.value + post.id
        scope.launch { likePost(vm, post, accountVersion, values, likeBusy) }
    }
}
