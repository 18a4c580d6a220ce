/*
 * Keeps the latest known engagement counts per listing id and reconciles them with server data by
 * revision. A single counter stamps every local change and confirmation. Callers take a snapshot
 * revision before requesting data, then pass it to confirm and merge, so a count written after
 * that request is not overwritten by the older response. Local edits come through interaction,
 * view, comments and share; confirm stores counts the server reports; merge patches fetched items
 * with any newer local values. Each write bumps the changes flow so observers can re-read.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.ListingToggleResult
import com.obrivex.android.platform.MyActionItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class WorkMetricUpdates {
    /**
     * The stamp is shared by all writes and only ever increases, so a larger stamp means a later
     * change.
     */
    private var revision = 0L
    /**
     * This emits a counter, not the data. Its value changes on every write, so collectors know to
     * re-read through reactionCount or merge.
     */
    private val _changes = MutableStateFlow(0L)
    val changes: StateFlow<Long> = _changes.asStateFlow()

    /**
     * Each value is a count tagged with the revision at which it was recorded. A null field in
     * Counts means nothing is known for that metric.
     */
    private data class MetricValue(val revision: Long, val count: Long)
    private data class Counts(
        val likes: MetricValue? = null,
        val favorites: MetricValue? = null,
        val views: MetricValue? = null,
        val comments: MetricValue? = null,
        val shares: MetricValue? = null,
        val downloads: MetricValue? = null,
        val runs: MetricValue? = null
    )

    private val values = mutableMapOf<String, Counts>()

    /**
     * Reserves a revision to pass later as requestRevision. Take it before sending the request, so
     * local changes made while the request is in flight get larger stamps.
     */
    fun snapshot(): Long = ++revision

    /**
     * Returns -1 when no like or favorite count is known for the id, matching the negative
     * "unknown" convention used by known and newerOrKnown.
     */
    fun reactionCount(id: String, like: Boolean): Long =
        (if (like) values[id]?.likes else values[id]?.favorites)?.count ?: -1L

    /**
     * Only metrics present in the result are restamped. A null likes or favorites keeps the
     * earlier value and its stamp.
     */
    fun interaction(id: String, result: ListingToggleResult) {
        val old = values[id] ?: Counts()
        val stamp = ++revision
        values[id] = old.copy(
            likes = result.likes?.let { MetricValue(stamp, it) } ?: old.likes,
            favorites = result.favorites?.let { MetricValue(stamp, it) } ?: old.favorites
        )
        signalChange()
    }

    fun view(id: String, count: Long) = update(id) { old, stamp -> old.copy(views = MetricValue(stamp, count)) }
    fun comments(id: String, count: Long) = update(id) { old, stamp -> old.copy(comments = MetricValue(stamp, count)) }
    fun share(id: String, count: Long) = update(id) { old, stamp -> old.copy(shares = MetricValue(stamp, count)) }

    /**
     * The default requestRevision draws a fresh stamp, so the listing's counts win over every
     * earlier local change. Counts are rebuilt for all seven metrics, but known keeps the old
     * value wherever the listing reports a negative count.
     */
    fun confirm(listing: AppListing, requestRevision: Long = ++revision) {
        val old = values[listing.id] ?: Counts()
        values[listing.id] = Counts(
            likes = known(listing.likes, old.likes, requestRevision),
            favorites = known(listing.favorites, old.favorites, requestRevision),
            views = known(listing.views, old.views, requestRevision),
            comments = known(listing.commentCount, old.comments, requestRevision),
            shares = known(listing.shareCount, old.shares, requestRevision),
            downloads = known(listing.downloads, old.downloads, requestRevision),
            runs = known(listing.runCount, old.runs, requestRevision)
        )
        signalChange()
    }

    /**
     * Only likes, favorites and views are confirmed; the other metrics keep their stored values.
     * Example: stored likes stamped 5 with requestRevision 4 stay local, while requestRevision 7
     * replaces them.
     */
    fun confirm(item: MyActionItem, requestRevision: Long) {
        val old = values[item.listingId] ?: Counts()
        values[item.listingId] = old.copy(
            likes = known(item.likeCount, old.likes, requestRevision),
            favorites = known(item.favoriteCount, old.favorites, requestRevision),
            views = known(item.viewCount, old.views, requestRevision)
        )
        signalChange()
    }

    // A confirmed server count replaces the local one unless a newer local change exists.
    private fun known(count: Long, old: MetricValue?, requestRevision: Long): MetricValue? =
        if (count >= 0 && (old == null || old.revision <= requestRevision)) MetricValue(requestRevision, count) else old

    /**
     * Returns the item unchanged when nothing is stored for its listing. Example: local likes
     * stamped 9 with requestRevision 6 keep the local count, while stamp 4 takes the received
     * count unless that count is negative.
     */
    fun merge(item: MyActionItem, requestRevision: Long): MyActionItem {
        val known = values[item.listingId] ?: return item
        return item.copy(
            likeCount = known.likes.newerOrKnown(requestRevision, item.likeCount),
            favoriteCount = known.favorites.newerOrKnown(requestRevision, item.favoriteCount),
            viewCount = known.views.newerOrKnown(requestRevision, item.viewCount)
        )
    }

    /**
     * This applies the same rule as the item overload, but to all seven metrics.
     */
    fun merge(listing: AppListing, requestRevision: Long): AppListing {
        val known = values[listing.id] ?: return listing
        return listing.copy(
            likes = known.likes.newerOrKnown(requestRevision, listing.likes),
            favorites = known.favorites.newerOrKnown(requestRevision, listing.favorites),
            views = known.views.newerOrKnown(requestRevision, listing.views),
            commentCount = known.comments.newerOrKnown(requestRevision, listing.commentCount),
            shareCount = known.shares.newerOrKnown(requestRevision, listing.shareCount),
            downloads = known.downloads.newerOrKnown(requestRevision, listing.downloads),
            runCount = known.runs.newerOrKnown(requestRevision, listing.runCount)
        )
    }

    /**
     * The change is stamped before transform runs, so the new value gets a revision above any
     * snapshot already handed out.
     */
    private fun update(id: String, transform: (Counts, Long) -> Counts) {
        val stamp = ++revision
        values[id] = transform(values[id] ?: Counts(), stamp)
        signalChange()
    }

    // Keeps the local count when it is newer than the request or the received count is unknown.
    private fun MetricValue?.newerOrKnown(requestRevision: Long, received: Long): Long =
        if (this != null && (this.revision > requestRevision || received < 0)) this.count else received

    /**
     * Incrementing guarantees a new value. StateFlow ignores assignments equal to its current
     * value, so a constant would not notify collectors.
     */
    private fun signalChange() {
        _changes.value += 1
    }

    /**
     * Drops all counts. The revision still advances and observers are notified, so stamps keep
     * increasing across a clear.
     */
    fun clear() {
        values.clear()
        ++revision
        signalChange()
    }
}
