package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.ContentReportTarget
import com.obrivex.android.platform.ContentReportTargetType

/*
 * HomeStoreScreen's work-page actions in top-level form, over the screen's state holders, for the
 * pages it draws in their own classes (HomeStoreScreen30, the author page opened from a work).
 */

internal fun requestLogin(onRequestLogin: () -> Unit, message: String) {
    showToast(message)
    onRequestLogin()
}

/** As HomeStoreScreen's refreshCurrentWorkPage: drag and fullscreen reset, the current page's data reloaded. */
internal fun refreshWorkPage(
    workNavigation: HomeWorkNavigationController,
    vm: AppViewModel,
    draggedDetail: MutableState<AppListing?>,
    detailFullscreen: MutableState<Boolean>,
    loggedIn: State<Boolean>,
) {
    draggedDetail.value = null
    detailFullscreen.value = false
    when (val page = workNavigation.current.value) {
        is HomeWorkPage.Detail -> vm.loadListingDetail(page.listing.id)
        is HomeWorkPage.Author -> {
            vm.clearListingDetail()
            vm.loadAuthorApps(page.listing.authorId)
        }
        is HomeWorkPage.Preview -> {
            vm.clearListingDetail()
            if (loggedIn.value) vm.loadMyActions(page.listing.id)
        }
        null -> vm.clearListingDetail()
    }
}

internal fun openDetailPage(
    workNavigation: HomeWorkNavigationController,
    vm: AppViewModel,
    draggedDetail: MutableState<AppListing?>,
    detailFullscreen: MutableState<Boolean>,
    loggedIn: State<Boolean>,
    listing: AppListing,
) {
    if (workNavigation.openDetail(listing)) refreshWorkPage(workNavigation, vm, draggedDetail, detailFullscreen, loggedIn)
}

/** As HomeStoreScreen's closeWorkPage: back one page; leaving the last one ends an externally opened work. */
internal fun closeWorkPage(
    navigation: HomeWorkNavigationController,
    vm: AppViewModel,
    draggedDetail: MutableState<AppListing?>,
    detailFullscreen: MutableState<Boolean>,
    loggedIn: State<Boolean>,
    onExternalWorkClosed: () -> Unit,
    externalWorkActive: MutableState<Boolean>,
) {
    val previous = navigation.back()
    refreshWorkPage(navigation, vm, draggedDetail, detailFullscreen, loggedIn)
    if (previous == null && externalWorkActive.value) {
        externalWorkActive.value = false
        onExternalWorkClosed()
    }
}

/** As HomeStoreScreen's openContentReport. */
internal fun openReport(
    vm: AppViewModel,
    onRequestLogin: () -> Unit,
    targetType: ContentReportTargetType,
    targetId: String,
    targetLabel: String,
) {
    if (targetId.isBlank()) {
        showToast("举报目标暂不可用")
        return
    }
    val opened = vm.openContentReport(ContentReportTarget(type = targetType, id = targetId, displayTitle = targetLabel.ifBlank { targetType.displayName }))
    if (!opened) requestLogin(onRequestLogin, "登录后即可举报")
}

/** As HomeStoreScreen's showToggleResult. */
internal fun showToggleResult(
    vm: AppViewModel,
    onRequestLogin: () -> Unit,
    success: Boolean,
    active: Boolean,
    completed: String,
    cancelled: String,
    failed: String,
) {
    if (success) {
        showToast(if (active) completed else cancelled)
    } else if (!vm.loggedIn.value) {
        requestLogin(onRequestLogin, "登录状态已失效，请重新登录")
    } else {
        showToast(failed)
    }
}

