/*
 * Keeps local per-post metric values, each stamped with a revision from one shared counter, so
 * that server data fetched before a local change cannot undo that change. A caller takes a
 * revision with snapshot before a request. Local actions (interaction, share, view) then store
 * values with later revisions. accept, or confirm followed by merge, overlays onto the response
 * only the values recorded after that snapshot. Every change to the map increments changes, so
 * observers know to re-read merged posts.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.CommunityInteraction
import com.obrivex.android.platform.CommunityPost
import com.obrivex.android.platform.CommunityPostSummary
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal class CommunityMetricUpdates {
    /**
     * Revision at which the value was recorded; confirm and merge compare it with a request's
     * start revision.
     */
    private data class Value<T : Any>(val revision: Long, val value: T)

    private data class Counts(
        val likes: Value<Long>? = null,
        val favorites: Value<Long>? = null,
        val comments: Value<Long>? = null,
        val views: Value<Long>? = null,
        val liked: Value<Boolean>? = null,
        val favorited: Value<Boolean>? = null,
        val shares: Value<Long>? = null
    )

    /**
     * Counter incremented on each mutation; only the fact that it changed matters, not its number.
     */
    private val mutableChanges = MutableStateFlow(0L)
    val changes: StateFlow<Long> = mutableChanges
    private var revision = 0L
    private val values = linkedMapOf<String, Counts>()

    private fun signalChange() {
        mutableChanges.value++
    }

    /**
     * Marks the start of a request: anything recorded afterwards gets a higher revision and wins
     * over that request's response.
     */
    fun snapshot(): Long = ++revision

    fun clear() {
        values.clear()
        revision += 1
        signalChange()
    }

    fun interaction(id: String, result: CommunityInteraction) {
        val current = values[id] ?: Counts()
        revision += 1
        // Fields the result leaves null keep their earlier entry, and the fields it carries all
        // share the one new revision.
        values[id] = current.copy(
            likes = result.likeCount?.let { Value(revision, it) } ?: current.likes,
            favorites = result.favoriteCount?.let { Value(revision, it) } ?: current.favorites,
            liked = result.liked?.let { Value(revision, it) } ?: current.liked,
            favorited = result.favorited?.let { Value(revision, it) } ?: current.favorited
        )
        signalChange()
    }

    fun share(id: String, count: Long) {
        // A negative count throws IllegalArgumentException before anything is stored.
        require(count >= 0)
        val current = values[id] ?: Counts()
        revision += 1
        values[id] = current.copy(shares = Value(revision, count))
        signalChange()
    }

    fun view(id: String, count: Long) {
        val current = values[id] ?: Counts()
        revision += 1
        values[id] = current.copy(views = Value(revision, count))
        signalChange()
    }

    // Keeps the previous entry when the server value is missing, negative, or older than a local change.
    private fun <T : Any> known(value: T?, previous: Value<T>?, started: Long): Value<T>? = when {
        value == null -> previous
        value is Long && value < 0L -> previous
        previous != null && previous.revision > started -> previous
        else -> Value(started, value)
    }

    /**
     * Without a start revision the server values get a fresh one, so no stored entry can be newer
     * and every usable server value replaces it.
     */
    fun confirm(post: CommunityPost, started: Long = ++revision) {
        val current = values[post.id] ?: Counts()
        values[post.id] = Counts(
            likes = known(post.likeCount, current.likes, started),
            favorites = known(post.favoriteCount, current.favorites, started),
            comments = known(post.commentCount, current.comments, started),
            views = known(post.viewCount, current.views, started),
            liked = known(post.liked, current.liked, started),
            favorited = known(post.favorited, current.favorited, started),
            shares = known(post.shareCount, current.shares, started)
        )
        signalChange()
    }

    fun confirm(post: CommunityPostSummary, started: Long) {
        val current = values[post.id] ?: Counts()
        // Copies current so that favorited, which a summary does not carry, stays as it was.
        values[post.id] = current.copy(
            likes = known(post.likeCount, current.likes, started),
            favorites = known(post.favoriteCount, current.favorites, started),
            comments = known(post.commentCount, current.comments, started),
            views = known(post.viewCount, current.views, started),
            liked = known(post.likedByMe, current.liked, started),
            shares = known(post.shareCount, current.shares, started)
        )
        signalChange()
    }

    fun accept(post: CommunityPost, started: Long): CommunityPost {
        // Stores the response first, so the server values merged next carry revision started,
        // count as not newer, and defer to the post's own fields.
        confirm(post, started)
        return merge(post, started)
    }

    fun accept(post: CommunityPostSummary, started: Long): CommunityPostSummary {
        confirm(post, started)
        return merge(post, started)
    }

    /**
     * Returns the stored value only when it was recorded after started; otherwise it returns null
     * so the caller falls back to the post's field.
     */
    private fun <T : Any> Value<T>?.valueSince(started: Long): T? =
        if (this == null || revision <= started) null else value

    // Uses the local value when it is newer than the request or the server count is unknown (negative).
    private fun Value<Long>?.countSince(started: Long, fallback: Long): Long {
        if (this == null) return fallback
        // Example: snapshot returns 5, a like stores likes = Value(6, 11), and the response says
        // 10: 6 > 5, so 11 is used; had the entry carried revision 5, the 10 would be used.
        return if (revision <= started && fallback >= 0L) fallback else value
    }

    fun merge(post: CommunityPost, started: Long): CommunityPost {
        // Posts with no stored entry are returned unchanged.
        val current = values[post.id] ?: return post
        // A missing share or view count is passed as -1 so an older local value still applies;
        // with no local value the -1 comes back and takeIf turns it into null again.
        return post.copy(
            likeCount = current.likes.countSince(started, post.likeCount),
            favoriteCount = current.favorites.countSince(started, post.favoriteCount),
            commentCount = current.comments.countSince(started, post.commentCount),
            shareCount = current.shares.countSince(started, post.shareCount ?: -1L).takeIf { it >= 0L },
            viewCount = current.views.countSince(started, post.viewCount ?: -1L).takeIf { it >= 0L },
            liked = current.liked.valueSince(started) ?: post.liked,
            favorited = current.favorited.valueSince(started) ?: post.favorited
        )
    }

    fun merge(post: CommunityPostSummary, started: Long): CommunityPostSummary {
        val current = values[post.id] ?: return post
        return post.copy(
            likeCount = current.likes.countSince(started, post.likeCount),
            favoriteCount = current.favorites.countSince(started, post.favoriteCount),
            commentCount = current.comments.countSince(started, post.commentCount),
            shareCount = current.shares.countSince(started, post.shareCount ?: -1L).takeIf { it >= 0L },
            viewCount = current.views.countSince(started, post.viewCount ?: -1L).takeIf { it >= 0L },
            likedByMe = current.liked.valueSince(started) ?: post.likedByMe
        )
    }
}
