package com.obrivex.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obrivex.android.platform.PlatformApi
import com.obrivex.android.platform.ReceivedLikeCounts
import com.obrivex.android.platform.ReceivedLikePeoplePage
import com.obrivex.android.platform.ReceivedLikesPage
import com.obrivex.android.runtime.AppRuntime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

class AppViewModel : ViewModel() {
    private var runtime: AppRuntime? = null
    private val _receivedLikeCounts = MutableStateFlow(ReceivedLikeCounts())
    internal val systemMessageActions = mutableSetOf<Pair<Long, String>>()

    // Runs an action at most once at a time per account version and key, then reloads the
    // system messages and unread count under the refresh mutex.
    internal fun systemMessageAction(
        key: String,
        needed: () -> Boolean,
        action: suspend (PlatformApi) -> Unit,
    ) {
        val currentRuntime = runtime ?: return
        if (!currentRuntime.isOnline) return
        val version = currentRuntime.authStore.accountVersion
        // The set doubles as an in-flight guard: a repeat call with the same account version and
        // key returns here until the running one finishes.
        if (!systemMessageActions.add(version to key)) return
        viewModelScope.launch {
            try {
                systemMessageRefreshMutex.withLock {
                    // Checked again under the mutex because the account may have switched, or an
                    // earlier holder may have already made the action unnecessary.
                    if (version != currentRuntime.authStore.accountVersion || !needed()) return@launch
                    try {
                        action(currentRuntime.api)
                        if (version != currentRuntime.authStore.accountVersion) return@launch
                        val items = currentRuntime.api.notifications()
                        if (version != currentRuntime.authStore.accountVersion) return@launch
                        val unreadCount = currentRuntime.api.unreadNotificationCount()
                        // State is written only if the account is still the same, so one account's
                        // messages never replace another's.
                        if (version == currentRuntime.authStore.accountVersion) {
                            _systemMessages.value = items.map { toSystemMessage(it) }
                            _notificationUnreadCount.value = unreadCount
                            _systemMessagesError.value = null
                        }
                    } catch (error: CancellationException) {
                        // Rethrown so coroutine cancellation is not shown as a sync error.
                        throw error
                    } catch (error: Exception) {
                        if (version == currentRuntime.authStore.accountVersion) {
                            _systemMessagesError.value = error.message ?: "通知状态同步失败，请刷新重试"
                        }
                    }
                }
            } finally {
                // Runs on success, early return, failure or cancellation, so the same key can be
                // triggered again afterwards.
                systemMessageActions.remove(version to key)
            }
        }
    }

    suspend fun receivedLikes(
        type: String = "ALL",
        cursor: String? = null,
        size: Int = 30,
    ): ReceivedLikesPage {
        val currentRuntime = checkNotNull(runtime) { "应用尚未初始化" }
        val version = currentRuntime.authStore.accountVersion
        val page = currentRuntime.api.receivedLikes(type, cursor, size)
        if (version != currentRuntime.authStore.accountVersion) {
            // A switched account surfaces as cancellation, not failure, and its page is dropped.
            throw CancellationException("账号已切换")
        }
        _receivedLikeCounts.value = page.counts
        return page
    }

    suspend fun receivedLikePeople(
        groupId: String,
        cursor: String? = null,
    ): ReceivedLikePeoplePage {
        val currentRuntime = checkNotNull(runtime) { "应用尚未初始化" }
        val version = currentRuntime.authStore.accountVersion
        val page = currentRuntime.api.receivedLikePeople(groupId, cursor)
        if (version != currentRuntime.authStore.accountVersion) {
            throw CancellationException("账号已切换")
        }
        return page
    }

    suspend fun validateNotificationPost(id: String) {
        // Checked before the runtime, so a bad id fails even when the app is not initialized.
        require(id.isNotBlank() && '/' !in id) { "通知链接无效" }
        val currentRuntime = checkNotNull(runtime) { "应用尚未初始化" }
        val version = currentRuntime.authStore.accountVersion
        currentRuntime.api.communityPost(id)
        if (version != currentRuntime.authStore.accountVersion) {
            throw CancellationException("账号已切换")
        }
    }
}
