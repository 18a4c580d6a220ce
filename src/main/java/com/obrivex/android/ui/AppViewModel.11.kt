package com.obrivex.android.ui

import androidx.lifecycle.ViewModel
import com.obrivex.android.runtime.AppRuntime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AppViewModel : ViewModel() {
    private var directSessionGeneration = 0L
    private var runtime: AppRuntime? = null
    private val _loggedIn = MutableStateFlow(false)
    private val _systemMessages = MutableStateFlow<List<SystemMessage>>(emptyList())
    private val _systemMessagesError = MutableStateFlow<String?>(null)
    private val _notificationUnreadCount = MutableStateFlow(0L)
    private val systemMessageRefreshMutex = Mutex()

    suspend fun syncVisibleNotifications() {
        val runtime = runtime ?: return
        if (!_loggedIn.value || !runtime.isOnline || runtime.api.stateSync.busy) return
        // Account version and session generation are captured before waiting on the mutex, so a
        // logout or switch during the wait still discards the results.
        val value = runtime.authStore.accountVersion
        val generation = directSessionGeneration
        systemMessageRefreshMutex.withLock {
            val syncState = runtime.api.stateSync.read()
            // Results are applied only while the login, account and session are still the ones the sync started with.
            fun current() = _loggedIn.value && value == runtime.authStore.accountVersion &&
                generation == directSessionGeneration && syncState()
            if (!current()) return@withLock
            // Checked again after each network call, because either await can outlast a logout or
            // account change.
            val loadedNotifications = runtime.api.notifications()
            if (!current()) return@withLock
            val loadedUnreadCount = runtime.api.unreadNotificationCount()
            if (!current()) return@withLock
            // List, unread count and error are written together only after both loads succeed, so
            // they always come from the same pass.
            _systemMessages.value = loadedNotifications.map { toSystemMessage(it) }
            _notificationUnreadCount.value = loadedUnreadCount
            _systemMessagesError.value = null
        }
    }

    fun markSystemMessageRead(id: String) {
        // Needed only when the message exists and is still unread.
        systemMessageAction("read:$id", needed = { _systemMessages.value.any { it.id == id && !it.read } }) {
            markNotificationRead(id)
        }
    }

    fun markAllSystemMessagesRead() {
        systemMessageAction("read-all", needed = { _notificationUnreadCount.value > 0L }) {
            markAllNotificationsRead()
        }
    }

    fun deleteSystemMessage(id: String) {
        systemMessageAction("delete:$id", needed = { _systemMessages.value.any { it.id == id } }) {
            deleteNotification(id)
        }
    }
}
