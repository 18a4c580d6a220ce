package com.obrivex.android.ui

import androidx.lifecycle.viewModelScope
import com.obrivex.android.platform.WorkCommentOrder
import com.obrivex.android.platform.isSameCommunityUser
import kotlinx.coroutines.launch

fun AppViewModel.implDeleteBullet(listingId: String, bulletId: String, onDone: (Boolean) -> Unit) {
    val comment = _bullets.value[listingId].orEmpty().firstOrNull { it.id == bulletId }
    val currentUserId = if (localContentEnabled()) {
        _profile.value?.id?.toString()
    } else {
        runtime?.authStore?.currentAuth()?.userId
    }
    // A comment that is not in the loaded list is refused like someone else's.
    if (comment == null || !isSameCommunityUser(currentUserId, comment.userId)) {
        showToast("只能删除自己发布的评论")
        onDone(false)
        return
    }
    if (localContentEnabled()) {
        val remaining = _bullets.value[listingId].orEmpty().filterNot { it.id == bulletId }
        _bullets.value = _bullets.value + (listingId to remaining)
        updateListingCommentCount(listingId, remaining.size.toLong())
        onDone(true)
        return
    }
    val runtime = runtime ?: run {
        onDone(false)
        return
    }
    if (!runtime.isOnline()) {
        onDone(false)
        return
    }
    val accountVersion = runtime.authStore.accountVersion
    viewModelScope.launch {
        // A thrown failure counts as not deleted.
        val deleted = runCatching { runtime.api.deleteBullet(listingId, bulletId) }.getOrDefault(false)
        // A result that arrives after the account changed is dropped without calling onDone, so
        // one account's deletion never touches another account's state.
        if (accountVersion != runtime.authStore.accountVersion) return@launch
        if (!deleted) {
            onDone(false)
            return@launch
        }

        // Bumping the serial invalidates any page load already in flight for this listing.
        bulletLoadSerial[listingId] = (bulletLoadSerial[listingId] ?: 0L) + 1L
        val serial = bulletLoadSerial[listingId]
        _bulletsLoading.value = _bulletsLoading.value - listingId
        val refreshedPage = runCatching {
            readBulletPage {
                runtime.api.listBullets(
                    listingId,
                    _bulletPages.value[listingId]?.page ?: 1,
                    order = commentOrder(listingId),
                )
            }
        }.getOrNull()
        if (accountVersion != runtime.authStore.accountVersion) return@launch
        // A newer load or delete has taken over this listing, so this page is not applied. The
        // delete itself succeeded, so success is still reported.
        if (serial != bulletLoadSerial[listingId]) {
            onDone(true)
            return@launch
        }

        refreshedPage?.let { page ->
            _bulletPages.value = _bulletPages.value + (listingId to page)
        }
        // If the refresh failed, the deleted record is removed from the cached list instead.
        val refreshedRecords = refreshedPage?.records ?: _bullets.value[listingId].orEmpty()
            .filterNot { it.id == bulletId }
        val visibleRecords = if (commentOrder(listingId) == WorkCommentOrder.MIXED) {
            stableVisibleComments(_bullets.value[listingId].orEmpty(), refreshedRecords)
        } else {
            refreshedRecords
        }
        _bullets.value = _bullets.value + (listingId to visibleRecords)
        refreshedPage?.let { page ->
            updateListingCommentCount(listingId, page.publicTotal)
        }
        // Without a refreshed page the listing's comment count stays stale, so the error asks the
        // user to refresh.
        if (refreshedPage == null) {
            _bulletErrors.value = _bulletErrors.value + (
                listingId to "评论已删除，数量尚未同步，请刷新确认"
            )
        }
        onDone(true)
    }
}

fun AppViewModel.implWorkShareRecorder(listingId: String): () -> Unit {
    val runtime = runtime ?: return {}
    // The account version is taken when the recorder is built, not when it runs.
    val accountVersion = runtime.authStore.accountVersion
    return {
        viewModelScope.launch {
            recordWorkShareAndRefresh(accountVersion, runtime, listingId, this@implWorkShareRecorder)
        }
    }
}

fun AppViewModel.implToggleLike(listingId: String, onResult: (Boolean, Boolean) -> Unit = { _, _ -> }) =
    voteWork(listingId, "GOLD", onResult = onResult)

fun AppViewModel.implToggleFavorite(listingId: String, onResult: (Boolean, Boolean) -> Unit = { _, _ -> }) =
    toggleWorkReaction(listingId, WorkReactionKind.Favorite, onResult)

fun AppViewModel.likeWork(id: String, onResult: (Boolean, Boolean) -> Unit) = voteWork(id, "GOLD", false, onResult)
