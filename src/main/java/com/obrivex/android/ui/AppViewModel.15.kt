package com.obrivex.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obrivex.android.platform.CommunityComment
import com.obrivex.android.platform.CommunityInteraction
import com.obrivex.android.platform.CommunityInteractionKind
import com.obrivex.android.platform.CommunityPage
import com.obrivex.android.platform.CommunityPost
import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.platform.ProfilePage
import com.obrivex.android.platform.applyInteraction
import com.obrivex.android.runtime.AppRuntime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class AppViewModel : ViewModel() {
    private var runtime: AppRuntime? = null

    private val _myLikedPosts = MutableStateFlow<List<CommunityPostSummary>>(emptyList())
    private val _myFavoritePosts = MutableStateFlow<List<CommunityPostSummary>>(emptyList())
    private val myContentRevisions = mutableMapOf<String, Long>()
    private val _profilePosts = MutableStateFlow<List<CommunityPostSummary>>(emptyList())
    private val communityMetricUpdates = CommunityMetricUpdates()
    private val commentLikeUpdates = CommentLikeUpdates()
    private val _communityPosts = MutableStateFlow<List<CommunityPostSummary>>(emptyList())
    private val _communitySelectedPost = MutableStateFlow<CommunityPost?>(null)

    internal suspend fun readCommunityCommentPage(
        load: suspend () -> CommunityPage<CommunityComment>,
    ): CommunityPage<CommunityComment> {
        // Results loaded while the signed-in account changed are rejected.
        val owner = runtime?.authStore?.accountVersion
        // Taken before load, so updates recorded while the request runs are not part of this
        // baseline.
        val baseline = commentLikeUpdates.snapshot()
        val result = load()
        check(owner == runtime?.authStore?.accountVersion) { "账号已切换" }
        return result.copy(items = result.items.map { comment ->
            commentLikeUpdates.merge(comment, baseline)
        })
    }

    internal suspend fun readCommunityPost(load: suspend () -> CommunityPost): CommunityPost {
        // With no runtime both reads are null and the check passes.
        val owner = runtime?.authStore?.accountVersion
        val baseline = communityMetricUpdates.snapshot()
        val result = load()
        // CancellationException is handled by coroutines as cancellation of the caller, not as a
        // failure. check() throws IllegalStateException instead.
        if (owner != runtime?.authStore?.accountVersion) throw CancellationException("账号已切换")
        return communityMetricUpdates.accept(result, baseline)
    }

    internal suspend fun readCommunityCollection(
        load: suspend () -> List<CommunityPostSummary>,
    ): List<CommunityPostSummary> {
        val owner = runtime?.authStore?.accountVersion
        val baseline = communityMetricUpdates.snapshot()
        val result = load()
        if (owner != runtime?.authStore?.accountVersion) throw CancellationException("账号已切换")
        return result.map { communityMetricUpdates.accept(it, baseline) }
    }

    internal suspend fun readCommunityPage(
        load: suspend () -> CommunityPage<CommunityPostSummary>,
    ): CommunityPage<CommunityPostSummary> {
        val owner = runtime?.authStore?.accountVersion
        val baseline = communityMetricUpdates.snapshot()
        val result = load()
        if (owner != runtime?.authStore?.accountVersion) throw CancellationException("账号已切换")
        return result.copy(items = result.items.map { communityMetricUpdates.accept(it, baseline) })
    }

    internal suspend fun readCommunityProfilePage(
        load: suspend () -> ProfilePage<CommunityPostSummary>,
    ): ProfilePage<CommunityPostSummary> {
        val owner = runtime?.authStore?.accountVersion
        val baseline = communityMetricUpdates.snapshot()
        val result = load()
        check(owner == runtime?.authStore?.accountVersion) { "账号已切换" }
        return result.copy(items = result.items.map { communityMetricUpdates.accept(it, baseline) })
    }

    internal fun communityShareRecorder(id: String): () -> Unit {
        // Without a runtime the recorder does nothing when called.
        val runtime = runtime ?: return {}
        // The account is captured when the recorder is built, not when it runs. A share triggered
        // after a switch still carries the old version.
        val owner = runtime.authStore.accountVersion
        return { viewModelScope.launch { recordCommunityShare(owner, runtime, id) } }
    }

    internal fun commitCommunityInteraction(id: String, result: CommunityInteraction) {
        communityMetricUpdates.interaction(id, result)
        // Only LIKE counts against likedPosts. Every other kind bumps favoritePosts.
        val domain = if (result.kind == CommunityInteractionKind.LIKE) "likedPosts" else "favoritePosts"
        myContentRevisions[domain] = (myContentRevisions[domain] ?: 0L) + 1
        // Only the selected post with the same id changes. With none selected the value stays
        // null.
        _communitySelectedPost.value = _communitySelectedPost.value?.let { if (it.id == id) it.applyInteraction(result) else it }
        _communityPosts.value = applyCommunityInteraction(_communityPosts.value, id, result)
        _profilePosts.value = applyCommunityInteraction(_profilePosts.value, id, result)
        // A post that is no longer liked or favorited leaves the matching personal list.
        _myLikedPosts.value = applyCommunityInteraction(_myLikedPosts.value, id, result)
            .filterNot { it.id == id && result.liked == false }
        _myFavoritePosts.value = applyCommunityInteraction(_myFavoritePosts.value, id, result)
            .filterNot { it.id == id && result.favorited == false }
        val runtime = runtime ?: return
        // Read before launching, so the recorded version is the one current at commit time.
        val accountVersion = runtime.authStore.accountVersion
        viewModelScope.launch { recordInteractionAccount(accountVersion, runtime, result) }
    }

    private fun applyCommunityInteraction(
        posts: List<CommunityPostSummary>,
        id: String,
        result: CommunityInteraction,
    ): List<CommunityPostSummary> = posts.map { if (it.id == id) it.applyInteraction(result) else it }

    /**
     * Counts and liked come from the full post. Other summary fields keep their existing values,
     * and posts with other ids are returned unchanged.
     */
    private fun updateSummaryCounts(posts: List<CommunityPostSummary>, post: CommunityPost): List<CommunityPostSummary> =
        posts.map { existing ->
            if (existing.id == post.id) {
                existing.copy(
                    viewCount = post.viewCount,
                    likeCount = post.likeCount,
                    favoriteCount = post.favoriteCount,
                    commentCount = post.commentCount,
                    shareCount = post.shareCount,
                    liked = post.liked,
                )
            } else {
                existing
            }
        }

}
