package com.obrivex.android.ui

import androidx.lifecycle.viewModelScope
import com.obrivex.android.platform.ReviewStats
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

internal suspend fun AppViewModel.implRefreshMyActions(listingId: String, refresh: Boolean = true) {
    val runtime = runtime ?: return
    if (listingId.isBlank() || !runtime.isOnline()) return
    val accountVersion = runtime.authStore.accountVersion
    val key = accountVersion to listingId
    if (!refresh && _listingActions.value.containsKey(listingId)) return
    // While a request for this account with a key ending in ":listingId" is pending, a fetched
    // result could be stale, so nothing is loaded.
    if (workActionRequests.any { it.first == accountVersion && it.second.endsWith(":$listingId") }) return
    // Only one load per account and listing runs at a time; a concurrent call returns here.
    if (!workActionLoads.add(key)) return
    val requestGeneration = workActionRevision[listingId] ?: 0L
    // Bumping the serial before the request means an older read that finishes later fails the
    // serial check and is discarded.
    val readSerial = (workActionReadSerial[listingId] ?: 0L) + 1L
    workActionReadSerial[listingId] = readSerial
    try {
        val response = runtime.api.myActions(listingId)
        currentCoroutineContext().ensureActive()
        // Drop the response if the account, the read serial or the revision changed while loading.
        if (accountVersion == runtime.authStore.accountVersion &&
            readSerial == workActionReadSerial[listingId] &&
            requestGeneration == (workActionRevision[listingId] ?: 0L) &&
            workActionRequests.none { it.first == accountVersion && it.second.endsWith(":$listingId") }
        ) {
            _listingActions.value = _listingActions.value + (listingId to response)
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so it propagates; other failures leave the current actions
        // unchanged.
        throw error
    } catch (_: Exception) {
    } finally {
        // Releasing the key here lets a later call retry after failure or cancellation.
        workActionLoads.remove(key)
    }
}

internal fun AppViewModel.implLoadReviews(
    listingId: String,
    sort: String = "latest",
    filter: String = "all"
) {
    if (localContentEnabled()) {
        val reviews = localData.reviewsFor(listingId)
        _listingReviews.value = reviews
        _reviewTotal.value = reviews.size.toLong()
        // With no reviews, average() is NaN, so it becomes 0.0; ratings 5 and 4 give 4.5.
        _reviewStats.value = ReviewStats(
            totalCount = reviews.size.toLong(),
            avgRating = reviews.map { it.rating }.average().let { if (it.isNaN()) 0.0 else it },
            count5 = reviews.count { it.rating == 5 }.toLong(),
            count4 = reviews.count { it.rating == 4 }.toLong(),
            count3 = reviews.count { it.rating == 3 }.toLong(),
            count2 = reviews.count { it.rating == 2 }.toLong(),
            count1 = reviews.count { it.rating == 1 }.toLong()
        )
        _reviewReplies.value = emptyMap()
        return
    }
    val runtime = runtime ?: return
    viewModelScope.launch {
        runCatching { runtime.api.listReviews(listingId = listingId, sort = sort, filter = filter) }
            .onSuccess {
                _listingReviews.value = it.records
                _reviewTotal.value = it.total
                _reviewReplies.value = emptyMap()
            }
    }
}
