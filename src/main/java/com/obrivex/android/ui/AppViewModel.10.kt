package com.obrivex.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obrivex.android.platform.SkuItem
import com.obrivex.android.runtime.AppRuntime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

class AppViewModel : ViewModel() {
    internal var directSessionGeneration = 0L
    private var runtime: AppRuntime? = null
    internal val _loggedIn = MutableStateFlow(false)
    private val _skus = MutableStateFlow<List<SkuItem>>(emptyList())
    internal val _systemMessages = MutableStateFlow<List<SystemMessage>>(emptyList())
    val systemMessages: StateFlow<List<SystemMessage>> = _systemMessages
    internal val _systemMessagesLoading = MutableStateFlow(false)
    internal val _systemMessagesError = MutableStateFlow<String?>(null)
    internal val _notificationUnreadCount = MutableStateFlow(0L)

    internal suspend fun loadStartupSkus(rt: AppRuntime) {
        runCatching { rt.api.listSku() }.getOrNull()?.let { _skus.value = it }
    }

    fun refreshSystemMessages(showLoading: Boolean = true, markReadOnEntry: Boolean = false, source: String? = null) {
        if (isGuestAccount()) return
        val rt = runtime ?: return
        if (localAccountContentEnabled() && !rt.isOnline()) {
            _systemMessages.value = localData.systemMessages
            _notificationUnreadCount.value = localData.systemMessages.count { !it.read }.toLong()
            _systemMessagesLoading.value = false
            _systemMessagesError.value = null
            return
        }
        if (!_loggedIn.value || !rt.isOnline()) {
            _systemMessages.value = emptyList()
            _notificationUnreadCount.value = 0L
            _systemMessagesLoading.value = false
            _systemMessagesError.value = if (_loggedIn.value) "暂时无法连接线上服务" else null
            return
        }
        if (_systemMessagesLoading.value && !markReadOnEntry) return
        if (showLoading) _systemMessagesLoading.value = true
        _systemMessagesError.value = null
        val accountVersion = rt.authStore.accountVersion
        val sessionGeneration = directSessionGeneration
        viewModelScope.launch {
            systemMessageRefreshMutex.withLock {
                // Results are dropped once the user logged out, switched session or changed account.
                if (!_loggedIn.value ||
                    sessionGeneration != directSessionGeneration ||
                    accountVersion != rt.authStore.accountVersion
                ) return@withLock
                val result = runCatching {
                    if (markReadOnEntry) {
                        if (source == null) {
                            rt.api.markAllNotificationsRead()
                        } else {
                            val targets = rt.api.unreadNotifications().filter {
                                !it.read && notificationSource(toSystemMessage(it)) == source
                            }
                            for (notification in targets) {
                                if (!_loggedIn.value ||
                                    sessionGeneration != directSessionGeneration ||
                                    accountVersion != rt.authStore.accountVersion
                                ) return@withLock
                                rt.api.markNotificationRead(notification.id)
                            }
                        }
                    }
                    val notifications = rt.api.notifications()
                    if (accountVersion != rt.authStore.accountVersion) return@withLock
                    notifications to rt.api.unreadNotificationCount()
                }
                result.onSuccess { (notifications, unreadCount) ->
                    if (_loggedIn.value &&
                        sessionGeneration == directSessionGeneration &&
                        accountVersion == rt.authStore.accountVersion
                    ) {
                        _systemMessages.value = notifications.map { toSystemMessage(it) }
                        _notificationUnreadCount.value = unreadCount
                        _systemMessagesError.value = null
                    }
                }
                result.exceptionOrNull()?.let { error ->
                    if (error is CancellationException) throw error
                    if (sessionGeneration == directSessionGeneration &&
                        accountVersion == rt.authStore.accountVersion
                    ) {
                        _systemMessagesError.value = error.message ?: "通知加载失败"
                        if (markReadOnEntry) {
                            showToast("未读状态同步失败，请重新进入消息页重试")
                        }
                    }
                }
                if (sessionGeneration == directSessionGeneration &&
                    accountVersion == rt.authStore.accountVersion
                ) {
                    _systemMessagesLoading.value = false
                }
            }
        }
    }
}
