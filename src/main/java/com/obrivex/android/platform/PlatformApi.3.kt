package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PlatformApi(
    private val authStore: AuthStore,
) : ComplianceApi {

    internal val gw: GatewayClient = GatewayClient(cred = { authStore.clientCredential() })
    private val refreshMutex = Mutex()

    suspend fun restoreSession(): Boolean {
        if (!authStore.isLoggedIn()) return false
        if (!authStore.accessExpired()) return true
        if (authStore.refreshToken() == null) {
            authStore.logout()
            return false
        }
        // If refresh throws, the result is whatever login state the store ended with.
        return runCatching { refreshSession() }.getOrElse { authStore.isLoggedIn() }
    }

    fun clearLocalSession(): PlatformAuthInfo? {
        val current = authStore.currentAuth()
        authStore.logout()
        return current
    }

    suspend fun revokeSession(session: PlatformAuthInfo?) {
        session ?: return
        val refreshToken = session.refreshToken.takeIf { it.isNotBlank() }
        runCatching {
            gw.post(
                "/api/mobile/auth/logout",
                JsonValue.obj(if (refreshToken == null) emptyMap() else mapOf("refreshToken" to JsonValue.str(refreshToken))),
            )
        }
    }

    suspend fun logout() {
        // Local state is cleared first, so a failed revocation call cannot leave the user signed
        // in.
        revokeSession(clearLocalSession())
    }

    private suspend fun runtimeSessionPost(
        path: String,
        body: JsonValue,
        statisticsHeaders: Map<String, String> = emptyMap(),
    ): GwResponse {
        val startVersion = authStore.accountVersion
        val observedSession = authStore.accountSession.value
        if (observedSession == null) {
            val anonymousResponse = gw.post(path, body, statisticsHeaders)
            // A login, logout or account switch during the request makes its response unusable.
            if (authStore.accountVersion != startVersion) throw ComplianceFailure("AUTH_SESSION_EXPIRED")
            return anonymousResponse
        }
        var refreshedCredential = runtimeCredential(observedSession)

        var response = gw.post(path, body, gw.auth(refreshedCredential) + statisticsHeaders)
        // PLAY_SESSION_INVALID is retried only when the credential has since expired or changed;
        // that retry passes no rejected credential.
        val repaired = response.code == "PLAY_SESSION_INVALID" && (authStore.accessExpired() || cred() != refreshedCredential)
        // Retry once with a fresh credential; only a 401 marks the used credential as rejected.
        if (response.status == 401 || repaired) {
            refreshedCredential = runtimeCredential(observedSession, if (response.status == 401) refreshedCredential else null)
            response = gw.post(path, body, gw.auth(refreshedCredential) + statisticsHeaders)
        }
        if (authStore.accountVersion != startVersion) throw ComplianceFailure("AUTH_SESSION_EXPIRED")
        // Log out only if the store still holds the rejected credential; if another caller already
        // refreshed, its newer session is kept.
        if (response.status == 401 && cred() == refreshedCredential) authStore.logout()
        return response
    }

    private suspend fun runtimeCredential(
        session: AccountSessionIdentity,
        rejectedCredential: String? = null,
    ): String = refreshMutex.withLock {
        val current = authStore.currentAuth()
        if (current == null || authStore.accountSession.value != session) {
            throw ComplianceFailure("AUTH_SESSION_EXPIRED")
        }
        // Under the mutex, a second caller holding the same rejected credential finds it already
        // replaced and reuses the new one instead of refreshing again.
        if (authStore.accessExpired() || rejectedCredential != null && current.clientCredential == rejectedCredential) {
            if (!refreshSessionLocked()) {
                authStore.logout()
                throw ComplianceFailure("AUTH_SESSION_EXPIRED")
            }
        }
        val refreshed = authStore.currentAuth()
        if (refreshed == null || authStore.accountSession.value != session || authStore.accessExpired()) {
            throw ComplianceFailure("AUTH_SESSION_EXPIRED")
        }
        refreshed.clientCredential
    }

    private suspend fun refreshSessionLocked(): Boolean {
        val observedAuth = authStore.currentAuth()
        val refreshToken = authStore.refreshToken() ?: return false
        val response = gw.post("/api/mobile/auth/session", JsonValue.obj(mapOf("refreshToken" to JsonValue.str(refreshToken))))
        // Identity check: if the stored auth was replaced or cleared while the refresh was in
        // flight, the response belongs to a stale session and must not overwrite it.
        if (authStore.currentAuth() !== observedAuth) throw ComplianceFailure("AUTH_SESSION_EXPIRED")
        if (!response.ok) {
            if (response.status == 401) {
                authStore.logout()
                return false
            }
            requireSuccess(response, "登录状态暂时无法刷新，请稍后重试")
        }
        requireSuccess(response, "登录状态暂时无法刷新，请稍后重试")
        val refreshed = parseLogin(response, refreshToken)
        if (refreshed.userId != observedAuth?.userId) error("登录状态刷新返回的账号不一致，请重新登录")
        authStore.save(refreshed)
        return true
    }

}
