package com.obrivex.android.ui

import androidx.lifecycle.viewModelScope
import com.obrivex.android.platform.WorkCommentOrder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

// Helpers that report a reply and load or refresh the bullet comments shown for a listing.

fun AppViewModel.implReportReply(reviewId: String, replyId: String, reason: String, onDone: (Boolean) -> Unit = {}) {
    // Without a runtime or a connection the report fails at once, with no request.
    val runtimeRef = runtime ?: return onDone(false)
    if (!runtimeRef.isOnline()) return onDone(false)
    viewModelScope.launch {
        onDone(runCatching { runtimeRef.api.reportReply(reviewId, replyId, reason) }.getOrDefault(false))
    }
}

fun AppViewModel.implLoadBullets(listingId: String, force: Boolean = false, append: Boolean = false) {
    if (listingId.isBlank()) return
    if (localContentEnabled()) {
        if (!force && _bullets.value.containsKey(listingId)) return
        val comments = localData.bulletCommentsFor(listingId, knownListing(listingId))
        _bullets.value = _bullets.value + (listingId to comments)
        updateListingCommentCount(listingId, comments.size.toLong())
        return
    }
    val runtimeRef = runtime ?: return
    // Forcing starts a new request even while one is running.
    if (!force && _bulletsLoading.value.contains(listingId)) return
    val currentPage = _bulletPages.value[listingId]
    // Appending needs a loaded page that reports a next one; otherwise nothing is fetched.
    if (append && (currentPage == null || !currentPage.hasNextCommentPage())) return
    if (!force && !append && _bullets.value.containsKey(listingId)) return
    val accountVersion = runtimeRef.authStore.accountVersion
    // Each call bumps the listing's generation, so earlier requests still in flight stop applying
    // results.
    val requestGeneration = (bulletLoadSerial[listingId] ?: 0L) + 1L
    bulletLoadSerial[listingId] = requestGeneration
    _bulletsLoading.value = _bulletsLoading.value + listingId
    _bulletErrors.value = _bulletErrors.value - listingId
    // A result only applies while the account and the load request are still the latest ones.
    fun current() = accountVersion == runtimeRef.authStore.accountVersion &&
        bulletLoadSerial[listingId] == requestGeneration
    viewModelScope.launch {
        try {
            val page = readBulletPage {
                runtimeRef.api.listBullets(
                    listingId,
                    if (append && currentPage != null) currentPage.page + 1 else 1,
                    order = commentOrder(listingId)
                )
            }
            if (current()) {
                val existing = _bullets.value[listingId]
                val merged = when {
                    append -> (existing ?: emptyList()) + page.records
                    commentOrder(listingId) == WorkCommentOrder.MIXED -> stableVisibleComments(existing ?: emptyList(), page.records)
                    else -> page.records
                }.distinctBy { it.id }
                _bullets.value = _bullets.value + (listingId to merged)
                _bulletPages.value = _bulletPages.value + (listingId to page)
                updateListingCommentCount(listingId, page.publicTotal)
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so a cancelled load ends quietly instead of being recorded
            // as a listing error.
            throw cancelled
        } catch (error: Exception) {
            if (current()) {
                _bulletErrors.value = _bulletErrors.value + (listingId to (error.message ?: "评论加载失败"))
            }
        } finally {
            // A newer request owns the loading flag, so a superseded one must leave it set.
            if (current()) _bulletsLoading.value = _bulletsLoading.value - listingId
        }
    }
}
