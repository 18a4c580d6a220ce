/*
 * Extension functions on AppViewModel that call the creator API and fold the results into the view
 * model's state flows. The three suspend wrappers snapshot the runtime, profile id and account
 * version before the request, then throw CancellationException if any of them changed by the time
 * it returns. Studio refresh and work-detail loads each take a fresh generation number and run in
 * viewModelScope, and only a launch whose number is still current writes back. Deleting a work or
 * clearing detail bumps those counters to void loads still in flight. Deployment actions check the
 * status, mark the id busy, and then clear it and refresh quietly.
 */
package com.obrivex.android.ui

import androidx.lifecycle.viewModelScope
import com.obrivex.android.core.JsonValue
import com.obrivex.android.platform.nowEpochMillis
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The user id and account version are read before the login check and the request, so the later
 * comparison spans the whole round trip.
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun AppViewModel.implReadCreatorPortal(path: String): JsonValue {
    // The runtime is held locally so the identity check after the request can tell whether a
    // reconnect swapped it.
    val runtime = checkNotNull(runtime) { "服务尚未连接，请重试" }
    val userId = _profile.value?.id
    val authVersion = runtime.authStore.getAccountVersion()
    check(_loggedIn.value) { "请先登录创作者账号" }
    val value = runtime.api.creatorPortalRead(path)
    // Drop the result if the account changed while the request was in flight
    if (_loggedIn.value && this.runtime === runtime &&
        runtime.authStore.getAccountVersion() == authVersion && _profile.value?.id == userId
    ) {
        return value
    }
    // On the JVM this is the exception type coroutines use for cancellation, so a stale reply
    // surfaces as a cancellation rather than as data for the wrong account.
    throw CancellationException("账号已切换")
}


/**
 * Same account guard as the portal read, but it forwards a delete flag and a body that defaults to
 * an empty JSON object.
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun AppViewModel.implActCreatorPortal(
    path: String,
    delete: Boolean = false,
    body: JsonValue = JsonValue.obj(emptyMap())
): JsonValue {
    val runtime = checkNotNull(runtime) { "服务尚未连接，请重试" }
    val userId = _profile.value?.id
    val authVersion = runtime.authStore.getAccountVersion()
    check(_loggedIn.value) { "请先登录创作者账号" }
    val value = runtime.api.creatorPortalAction(path, delete, body)
    // Drop the result if the account changed while the request was in flight
    if (_loggedIn.value && this.runtime === runtime &&
        runtime.authStore.getAccountVersion() == authVersion && _profile.value?.id == userId
    ) {
        return value
    }
    throw CancellationException("账号已切换")
}


/**
 * Same guard again, with the HTTP method passed as a free-form string to the service call.
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun AppViewModel.implActCreatorService(
    path: String,
    method: String,
    body: JsonValue = JsonValue.obj(emptyMap())
): JsonValue {
    val runtime = checkNotNull(runtime) { "服务尚未连接，请重试" }
    val userId = _profile.value?.id
    val authVersion = runtime.authStore.getAccountVersion()
    check(_loggedIn.value) { "请先登录创作者账号" }
    val value = runtime.api.creatorServiceAction(path, method, body)
    // Drop the result if the account changed while the request was in flight
    if (_loggedIn.value && this.runtime === runtime &&
        runtime.authStore.getAccountVersion() == authVersion && _profile.value?.id == userId
    ) {
        return value
    }
    throw CancellationException("账号已切换")
}


/**
 * Bumping both generations first voids any pending refresh or detail load, so a late reply cannot
 * put the deleted work back.
 */
internal fun AppViewModel.implOnCreatorWorkPermanentlyDeleted(workId: String) {
    creatorStudioRefreshGeneration += 1
    creatorStudioDetailGeneration += 1
    // The studio state is rebuilt from defaults, keeping only the filtered works and their
    // availability flag; summary, deployments, detail and notice are dropped until the refresh
    // below refills them.
    _creatorStudio.value = CreatorStudioUiState(
        works = _creatorStudio.value.works.filterNot { it.id == workId },
        worksAvailable = _creatorStudio.value.worksAvailable
    )
    _profileWorks.value = _profileWorks.value.filterNot { it.id == workId }
    _feed.value = _feed.value.filterNot { it.id == workId }
    _searchResults.value = _searchResults.value.filterNot { it.id == workId }
    _authorApps.value = _authorApps.value.filterNot { it.id == workId }
    // Likes and favorites match on listingId, not id.
    _myLikes.value = _myLikes.value.filterNot { it.listingId == workId }
    _myFavorites.value = _myFavorites.value.filterNot { it.listingId == workId }
    // These maps are keyed by work id, so subtracting the key drops that work's entry.
    _listingActions.value = _listingActions.value - workId
    _bullets.value = _bullets.value - workId
    _bulletErrors.value = _bulletErrors.value - workId
    if (_listingDetail.value?.listing?.id == workId) clearListingDetail()
    if (_homeWorkOpenTarget.value?.listing?.id == workId) _homeWorkOpenTarget.value = null
    refreshCreatorStudio(showLoading = false)
    loadProfileWorks()
}

internal fun AppViewModel.implSetCreatorStudioVisible(visible: Boolean) {
    creatorStudioVisible = visible
}


/**
 * Without a runtime this returns silently and leaves the state unchanged.
 */
internal fun AppViewModel.implRefreshCreatorStudio(showLoading: Boolean = true) {
    val runtime = runtime ?: return
    if (!_loggedIn.value) {
        // This replaces the whole state, discarding cached data, with only an auth error.
        _creatorStudio.value = CreatorStudioUiState(moduleErrors = mapOf("auth" to "登录后才能进入创作者中心"))
        return
    }
    val generation = ++creatorStudioRefreshGeneration
    val current = _creatorStudio.value
    _creatorStudio.value = current.copy(
        loading = showLoading && !current.summaryAvailable && !current.worksAvailable && !current.deploymentsAvailable,
        refreshing = true,
        moduleErrors = emptyMap()
    )
    viewModelScope.launch {
        // The three calls run one after another, each wrapped on its own so that one failure does
        // not skip the rest.
        val summaryResult = runCatching { runtime.api.creatorStudioSummary() }
        val worksResult = runCatching { runtime.api.listCreatorWorks() }
        val deploymentsResult = runCatching { runtime.api.listCreatorDeployments() }
        // A newer refresh has started; its result wins
        if (generation != creatorStudioRefreshGeneration) return@launch
        if (!_loggedIn.value) {
            // If the user logged out while the calls ran, only the busy flags are cleared and the
            // results are discarded.
            _creatorStudio.value = _creatorStudio.value.copy(loading = false, refreshing = false)
            return@launch
        }
        val prior = _creatorStudio.value
        // Errors are keyed by module label, and an exception with a null message adds no entry.
        val errors = buildMap {
            summaryResult.exceptionOrNull()?.message?.let { put("概览", it) }
            worksResult.exceptionOrNull()?.message?.let { put("作品", it) }
            deploymentsResult.exceptionOrNull()?.message?.let { put("上线服务", it) }
        }
        // A failed module keeps its previous data, and its available flag stays true once it has
        // ever succeeded; lastSyncedAt moves only when the error map is empty.
        _creatorStudio.value = prior.copy(
            summary = summaryResult.getOrNull() ?: prior.summary,
            works = worksResult.getOrNull() ?: prior.works,
            deployments = deploymentsResult.getOrNull() ?: prior.deployments,
            summaryAvailable = summaryResult.isSuccess || prior.summaryAvailable,
            worksAvailable = worksResult.isSuccess || prior.worksAvailable,
            deploymentsAvailable = deploymentsResult.isSuccess || prior.deploymentsAvailable,
            loading = false,
            refreshing = false,
            moduleErrors = errors,
            lastSyncedAt = if (errors.isEmpty()) nowEpochMillis() else prior.lastSyncedAt
        )
    }
}


internal fun AppViewModel.implLoadCreatorWorkDetail(workId: String, releaseId: Long? = null) {
    val runtime = runtime ?: return
    // A blank id or a logged-out user returns before any state change.
    if (!_loggedIn.value || workId.isBlank()) return
    val generation = ++creatorStudioDetailGeneration
    _creatorStudio.value = _creatorStudio.value.copy(
        detail = CreatorWorkDetailUiState(workId = workId, loading = true)
    )
    viewModelScope.launch {
        val versionsResult = runCatching { runtime.api.listCreatorReleases(workId) }
        // Without a valid requested release, audit the first listed one
        val targetVersionId = releaseId?.takeIf { it > 0 } ?: versionsResult.getOrNull()?.firstOrNull()?.releaseId
        // A releaseId of zero or less, or null, falls back to the first listed release; if the
        // list failed or was empty, there is no target, the audit is skipped, and auditAvailable
        // ends false without an error.
        val securityResult = targetVersionId?.let {
            runCatching { runtime.api.creatorWorkAudit(workId, it) }
        }
        if (generation != creatorStudioDetailGeneration) return@launch
        if (!_loggedIn.value) {
            _creatorStudio.value = _creatorStudio.value.copy(detail = null)
            return@launch
        }
        // Duplicate messages are merged, and the rest are joined with newlines; an empty list
        // gives a null error.
        val errors = buildList {
            versionsResult.exceptionOrNull()?.message?.let { add(it) }
            securityResult?.exceptionOrNull()?.message?.let { add(it) }
        }
        _creatorStudio.value = _creatorStudio.value.copy(
            detail = CreatorWorkDetailUiState(
                workId = workId,
                releases = versionsResult.getOrNull().orEmpty(),
                audit = securityResult?.getOrNull(),
                releasesAvailable = versionsResult.isSuccess,
                auditAvailable = securityResult?.isSuccess == true,
                loading = false,
                error = errors.distinct().takeIf { it.isNotEmpty() }?.joinToString("\n")
            )
        )
    }
}


internal fun AppViewModel.implClearCreatorWorkDetail() {
    // The bump makes any pending detail load discard its result instead of reopening the panel.
    creatorStudioDetailGeneration += 1
    _creatorStudio.value = _creatorStudio.value.copy(detail = null)
}


internal fun AppViewModel.implClearCreatorStudioNotice() {
    _creatorStudio.value = _creatorStudio.value.copy(notice = null)
}


@Suppress("LongMethod")
internal fun AppViewModel.implCreatorDeploymentAction(deploymentId: Long, action: String, confirmDataDeletion: Boolean = false) {
    val runtime = runtime ?: return
    val current = _creatorStudio.value
    val deployment = current.deployments.firstOrNull { it.id == deploymentId } ?: return
    // The action is trimmed and upper-cased, so " stop " becomes "STOP" for both the checks and
    // the API call.
    val normalized = action.trim().uppercase()
    // Allowed transitions by status: STOP only while RUNNING; START from STOPPED or FAILED;
    // UPGRADE needs an available update and a non-suspended settled status; DELETE also accepts
    // SUSPENDED. Unknown actions are rejected.
    val allowed = when (normalized) {
        "STOP" -> deployment.status == "RUNNING"
        "START" -> deployment.status == "STOPPED" || deployment.status == "FAILED"
        "UPGRADE" -> deployment.updateAvailable &&
            (deployment.status == "RUNNING" || deployment.status == "STOPPED" || deployment.status == "FAILED")
        "DELETE" -> deployment.status == "RUNNING" || deployment.status == "STOPPED" ||
            deployment.status == "FAILED" || deployment.status == "SUSPENDED"
        else -> false
    }
    // An unknown id, a disallowed action or an action already in flight returns silently, which
    // prevents double submits.
    if (!allowed || deploymentId in current.deploymentBusyIds) return
    // DELETE without explicit confirmation sends no request and only posts a notice.
    if (normalized == "DELETE" && !confirmDataDeletion) {
        _creatorStudio.value = current.copy(notice = "删除实例前必须明确确认永久清除 /data 数据")
        return
    }
    _creatorStudio.value = current.copy(
        notice = null,
        deploymentBusyIds = current.deploymentBusyIds + deploymentId
    )
    viewModelScope.launch {
        runCatching { runtime.api.creatorDeploymentAction(deploymentId, normalized, confirmDataDeletion) }
            .onSuccess {
                val message = when (normalized) {
                    "STOP" -> "实例停止任务已提交"
                    "START" -> "实例启动任务已提交"
                    "UPGRADE" -> "实例升级任务已提交"
                    "DELETE" -> "实例删除任务已提交"
                    else -> "实例操作已提交"
                }
                _creatorStudio.value = _creatorStudio.value.copy(notice = message)
            }
            .onFailure {
                _creatorStudio.value = _creatorStudio.value.copy(
                    notice = it.message ?: "实例操作失败"
                )
            }
        // The busy id is released after success or failure, and then a quiet refresh picks up the
        // deployment's new status.
        _creatorStudio.value = _creatorStudio.value.copy(
            deploymentBusyIds = _creatorStudio.value.deploymentBusyIds - deploymentId
        )
        refreshCreatorStudio(showLoading = false)
    }
}
