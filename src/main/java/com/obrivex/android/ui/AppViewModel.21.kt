package com.obrivex.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obrivex.android.platform.ListingToggleResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

// Work-detail actions: reporting replies, loading, submitting and deleting bullets,
// toggling likes and favorites, and updating comment and toggle counts. Each action
// forwards to an implementation function in AppWorkDetailsActions.
internal class AppViewModel(
    private val repository: AppRepository = AppRepository()
) : ViewModel() {
    private val log = AppLog.tag("AppViewModel")
    private val baseState = MutableStateFlow(AppUiState())

    /**
     * Read-only view of the same flow, not a copy, so every update to baseState appears here.
     */
    val uiState: StateFlow<AppUiState> = baseState
    /**
     * Started eagerly in viewModelScope, so the value tracks bulletsByListingId even with no
     * collectors until the view model is cleared. It is seeded with the current map so the first
     * read is never empty, and, being a StateFlow, it re-emits only when the map changes by
     * equality.
     */
    val bullets: StateFlow<Map<String, List<VNBullet>>> = uiState
        .map { it.bulletsByListingId }
        .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Eagerly, baseState.value.bulletsByListingId)

    fun reportReply(reviewId: String, replyId: String, reason: String, onDone: (Boolean) -> Unit) =
        implReportReply(reviewId, replyId, reason, onDone)

    fun loadBullets(listingId: String, force: Boolean = false, append: Boolean = false) =
        implLoadBullets(listingId, force, append)

    fun submitBullet(listingId: String, content: String, parentCommentId: String? = null, onDone: (Boolean, String) -> Unit = { _, _ -> }, images: List<String> = emptyList(), mentionIds: List<String> = emptyList()) =
        implSubmitBullet(listingId, content, parentCommentId, onDone, images, mentionIds)

    fun deleteBullet(listingId: String, bulletId: String, onDone: (Boolean) -> Unit = {}) =
        implDeleteBullet(listingId, bulletId, onDone)

    /**
     * Returns a callback bound to listingId instead of acting at once.
     */
    fun workShareRecorder(listingId: String): (() -> Unit) = implWorkShareRecorder(listingId)

    /**
     * The default callback ignores both results, so callers may fire and forget.
     */
    fun toggleLike(listingId: String, onResult: (Boolean, Boolean) -> Unit = { _, _ -> }) =
        implToggleLike(listingId, onResult)

    fun toggleFavorite(listingId: String, onResult: (Boolean, Boolean) -> Unit = { _, _ -> }) =
        implToggleFavorite(listingId, onResult)

    internal fun applyToggleCounts(listingId: String, result: ListingToggleResult) =
        implApplyToggleCounts(listingId, result)

    internal fun applyLocalToggleCounts(listingId: String, likeDelta: Int, favoriteDelta: Int) =
        implApplyLocalToggleCounts(listingId, likeDelta, favoriteDelta)

    internal fun updateListingCommentCount(listingId: String, count: Long) =
        implUpdateListingCommentCount(listingId, count)
}
