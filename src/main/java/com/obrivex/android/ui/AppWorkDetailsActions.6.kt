package com.obrivex.android.ui

import androidx.lifecycle.viewModelScope
import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.WorkCommentOrder
import com.obrivex.android.platform.nowEpochMillis
import kotlin.random.Random
import kotlinx.coroutines.launch

// Submits a bullet comment. The local preview path adds the comment straight to the list;
// the remote path sends it and then refreshes the listing's bullet state.
fun AppViewModel.implSubmitBullet(
    listingId: String,
    content: String,
    parentCommentId: String?,
    onDone: (Boolean, String?) -> Unit,
    images: List<String>,
    mentionIds: List<String>,
) {
    if (localContentEnabled()) {
        if (mentionIds.isNotEmpty()) return onDone(false, "本地预览不能发送 @ 提醒")
        val value = content.trim()
        if (value.isEmpty() && images.isEmpty()) return onDone(false, "评论不能为空")
        if (workCommentLength(value) > 500) return onDone(false, "评论最多 500 字")
        val current = _bullets.value[listingId] ?: localData.bulletCommentsFor(listingId, knownListing(listingId))
        // An unknown parent id yields an empty parentId, which posts the comment at top level.
        val parent = parentCommentId?.let { parentId -> current.firstOrNull { comment -> comment.id == parentId } }
        val user = _profile.value ?: localData.profile
        val comment = BulletComment(
            id = "local-${nowEpochMillis()}-${Random.nextInt(1_000, 9_999)}",
            listingId = listingId,
            userId = user.id.toString(),
            username = user.username,
            nickname = user.nickname,
            avatarUrl = user.avatarUrl,
            content = value,
            mineDeletable = true,
            isAuthor = false,
            createdAt = "刚刚",
            likedByMe = false,
            parentCommentId = parent?.id ?: "",
            replyToNickname = parent?.nickname ?: "",
        )
        val updated = listOf(comment) + current
        _bullets.value = _bullets.value + (listingId to updated)
        // Locally, the count is simply the list size.
        updateListingCommentCount(listingId, updated.size.toLong())
        return onDone(true, null)
    }
    val surface = runtime ?: return onDone(false, "尚未准备好")
    if (!surface.isOnline()) return onDone(false, "请先登录后再评论")
    val value = content.trim()
    if (value.isEmpty() && images.isEmpty()) return onDone(false, "评论不能为空")
    if (workCommentLength(value) > 500) return onDone(false, "评论最多 500 字")
    // Captured before the request. Results that arrive after an account switch are dropped without
    // calling onDone.
    val version = surface.authStore.accountVersion
    viewModelScope.launch {
        runCatching { surface.api.submitBullet(listingId, value, parentCommentId, images, mentionIds) }
            .onSuccess { comment ->
                if (version != surface.authStore.accountVersion) return@launch
                // Bumping the serial makes any bullet load already in flight for this listing
                // stale, so it cannot overwrite the list that now holds this comment.
                bulletLoadSerial[listingId] = (bulletLoadSerial[listingId] ?: 0L) + 1L
                _bulletsLoading.value = _bulletsLoading.value - listingId
                // A comment not yet published is shown only to its author. It is prepended with
                // the current profile's names, and no refresh is made.
                if (comment.moderationStatus != "PUBLISHED") {
                    val user = _profile.value
                    val pending = comment.copy(
                        username = user?.username ?: "",
                        nickname = user?.nickname ?: "",
                        avatarUrl = user?.avatarUrl ?: "",
                        mineDeletable = true,
                        isAuthor = false,
                        createdAt = "刚刚",
                    )
                    _bullets.value = _bullets.value + (listingId to listOf(pending) + _bullets.value[listingId].orEmpty())
                    return@onSuccess onDone(true, "评论已提交审核，通过后将公开展示")
                }
                // Serial after this submit's own bump; a later change means another load took over.
                val loadVersion = bulletLoadSerial[listingId]
                val refreshed = runCatching {
                    readBulletPage { surface.api.listBullets(listingId, order = commentOrder(listingId)) }
                }.getOrNull()
                if (version != surface.authStore.accountVersion) return@launch
                // Another load started after this submit's bump, so that load owns the list. Only
                // success is reported here.
                if (bulletLoadSerial[listingId] != loadVersion) return@onSuccess onDone(true, null)
                refreshed?.let { page -> _bulletPages.value = _bulletPages.value + (listingId to page) }
                // If the refresh failed, the returned comment is prepended to the current list
                // instead.
                var records = refreshed?.records ?: listOf(comment) + _bullets.value[listingId].orEmpty()
                if (commentOrder(listingId) == WorkCommentOrder.MIXED) {
                    // In MIXED order, comments already on screen are kept stable rather than
                    // replaced by the fresh page's order.
                    records = stableVisibleComments(_bullets.value[listingId].orEmpty(), records)
                }
                _bullets.value = _bullets.value + (listingId to records)
                // The count changes only from a fetched page's publicTotal. Without one, an error
                // is recorded instead.
                refreshed?.let { page -> updateListingCommentCount(listingId, page.publicTotal) }
                if (refreshed == null) {
                    _bulletErrors.value = _bulletErrors.value + (listingId to "评论已发布，数量尚未同步，请刷新确认")
                }
                onDone(true, if (refreshed == null) "评论已发布，数量尚未同步，请刷新确认" else null)
            }
            .onFailure {
                if (version == surface.authStore.accountVersion) onDone(false, it.message ?: "发送失败")
            }
    }
}
