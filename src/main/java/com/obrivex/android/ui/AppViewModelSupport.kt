package com.obrivex.android.ui

// Helpers the view model calls and nothing defined, written from their callers.

import com.obrivex.android.platform.ComplianceFailure
import com.obrivex.android.platform.LegalConsentStatus
import com.obrivex.android.platform.PlatformApi
import com.obrivex.android.platform.PlatformNotification
import com.obrivex.android.platform.UserProfile
import com.obrivex.android.platform.parseComplianceInstant
import com.obrivex.android.runtime.AndroidAppHolder
import com.obrivex.android.runtime.AppRuntime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

internal fun uiText(id: Int): String = AndroidAppHolder.appContext?.getString(id).orEmpty()

/** Runs [block] on the platform API; with [requireLogin] only while an account is signed in. */
internal suspend fun <T> AppRuntime.withPlatformApi(requireLogin: Boolean, block: suspend (PlatformApi) -> T): T {
    if (requireLogin && !isOnline()) throw IllegalStateException("请先登录")
    return block(api)
}

/** The result of [block], or a cancellation when the account changed while it ran. */
internal suspend fun <T> accountScopedRequest(accountVersion: () -> Long, block: suspend () -> T): T {
    val started = accountVersion()
    val result = block()
    if (accountVersion() != started) throw CancellationException("账号已切换")
    return result
}

internal fun isCurrentSync(accountVersion: Long, runtime: AppRuntime, current: () -> Boolean): Boolean =
    accountVersion == runtime.authStore.accountVersion && runtime.isOnline() && current()

/** Clears [busy] once [request] ended, unless a newer request of the same account holds it. */
internal fun releaseBusy(request: AccountRequestGuard.Request, runtime: AppRuntime, busy: MutableStateFlow<Boolean>) {
    if (request.matches(runtime.authStore) || !runtime.authStore.ownsAuthScope(request)) busy.value = false
}

internal fun AppViewModel.releaseBusy(request: AccountRequestGuard.Request, runtime: AppRuntime, busy: () -> Boolean) {
    if (busy() && (request.matches(runtime.authStore) || !runtime.authStore.ownsAuthScope(request))) {
        _login.value = _login.value.copy(busy = false)
    }
}

internal fun isUnauthorizedAuthFailure(error: Throwable): Boolean =
    (error as? ComplianceFailure)?.reasonCode == "AUTH_SESSION_EXPIRED"

internal fun AppViewModel.applyAuthFailure(error: Throwable) {
    _legalConsent.value = LegalConsentUiState(error = error.message ?: "登录已失效，请重新登录")
    logout()
}

internal fun AppViewModel.applyLegalConsentStatus(status: LegalConsentStatus) {
    _legalConsent.value = LegalConsentUiState(accepted = status.accepted, missing = status.missing)
}

/** Publishes a fetched profile of the account [request] began for. */
internal fun AppViewModel.applyProfile(request: AccountRequestGuard.Request, profile: UserProfile, runtime: AppRuntime) {
    if (profile.id != request.accountId || !runtime.authStore.ownsAuthScope(request)) return
    if (_profileMediaStage.value == null) _profile.value = profile
}

internal fun toSystemMessage(notification: PlatformNotification): SystemMessage = SystemMessage(
    id = notification.id,
    title = notification.title,
    body = notification.content,
    time = parseComplianceInstant(notification.createdAt) ?: 0L,
    read = notification.read,
    type = notification.type,
    bizRef = notification.targetUrl,
    timeLabel = notification.createdAt,
)

/** The sender a system message is grouped under. */
internal fun notificationSource(message: SystemMessage): String = message.title.ifBlank { message.type }

/** The message shown for a failed request: a network failure gets the connection notice. */
internal fun Throwable.connectionFailureMessage(fallback: String): String = when (this) {
    is java.io.IOException -> "网络连接失败，请检查网络后重试"
    else -> message?.takeIf { it.isNotBlank() } ?: fallback
}

