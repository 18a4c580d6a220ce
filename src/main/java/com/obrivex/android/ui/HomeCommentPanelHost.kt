package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.ContentReportTarget
import com.obrivex.android.platform.ContentReportTargetType

/**
 * The comments of the work shown on Home, read from and sent through the view model's bullets of
 * [listing]; nothing is drawn without a listing. [coversTop] is taken for the panel over the full height.
 */
@Composable
internal fun HomeCommentPanelHost(
    listing: AppListing?,
    vm: AppViewModel,
    isLoggedIn: Boolean,
    userId: String,
    onDismiss: () -> Unit,
    onLoginClick: () -> Unit,
    fullscreen: Boolean,
    coversTop: Boolean,
    onFullscreenToggle: () -> Unit,
) {
    listing ?: return
    val bullets by vm.bullets.collectAsState()
    val loading by vm.bulletsLoading.collectAsState()
    val pages by vm.bulletPages.collectAsState()
    val orders by vm.bulletOrders.collectAsState()
    val items = bullets[listing.id].orEmpty()
    // The comment rows read the view model for likes and their authors' certification.
    CompositionLocalProvider(LocalCommentViewModel provides vm) {
    RecommendationCommentPanel(
        listingTitle = listing.title,
        bullets = items,
        isLoading = listing.id in loading,
        listingId = listing.id,
        currentTimeMs = System.currentTimeMillis(),
        hasMore = pages[listing.id]?.let { items.size < it.total } == true,
        onLoadMore = { vm.loadBullets(listing.id, append = true) },
        allowComments = isLoggedIn,
        viewerUserId = userId,
        onDismiss = onDismiss,
        onSend = { content, _, mentionUserIds, imageObjectKeys, callback ->
            vm.submitBullet(listing.id, content, onDone = { ok, message -> callback(ok, message.orEmpty()) }, images = imageObjectKeys, mentionIds = mentionUserIds)
        },
        onDelete = { bullet, done -> vm.deleteBullet(listing.id, bullet.id, done) },
        onReport = { bullet ->
            if (!vm.openContentReport(ContentReportTarget(ContentReportTargetType.WORK_COMMENT, bullet.id, bullet.content.take(40).ifBlank { listing.title }))) onLoginClick()
        },
        onRetry = { vm.loadBullets(listing.id, force = true) },
        onRequestLogin = onLoginClick,
        showHeader = true,
        isFullscreen = fullscreen,
        onToggleFullscreen = onFullscreenToggle,
        order = orders[listing.id] ?: com.obrivex.android.platform.WorkCommentOrder.MIXED,
    )
    }
}
