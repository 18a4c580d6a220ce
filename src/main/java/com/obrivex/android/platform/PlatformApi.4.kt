package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import kotlin.time.TimeSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PlatformApi(
    val gw: GatewayClient,
    private val authStore: AuthStore,
) : ComplianceApi {
    private val refreshMutex = Mutex()
    /** 書き込み系リクエストを通す同期バリア。 */
    internal val stateSync = StateSyncBarrier()

    /**
     * アカウント資格情報で [send] を実行する。401 なら mutex で直列化して refresh し、
     * 資格情報が得られれば 1 回だけ再送する。再送も 401 で資格情報が変わっていなければログアウトする。
     * 送信中にアカウントが切り替わった場合は AUTH_SESSION_EXPIRED。
     */
    suspend fun accountRequest(send: suspend (cred: String) -> GwResponse): GwResponse {
        val immediateVersion = authStore.accountVersion
        val usedAuth = authStore.accountSession.value
        var credential = cred()
        val first = send(credential)
        // The account changed during the send, so the response belongs to a different session and
        // is never returned.
        if (authStore.accountVersion != immediateVersion) throw ComplianceFailure("AUTH_SESSION_EXPIRED")
        // With no session at the start there is nothing to refresh, so a 401 is returned
        // unchanged.
        if (first.status != 401 || usedAuth == null) return first
        val refreshed = refreshMutex.withLock {
            if (authStore.accountVersion != immediateVersion) throw ComplianceFailure("AUTH_SESSION_EXPIRED")
            when {
                // Another caller may have refreshed while this one waited on the mutex, so a
                // changed, unexpired credential is reused instead of refreshing again.
                cred() != credential && !authStore.accessExpired() -> cred()
                refreshSessionLocked() -> cred()
                else -> null
            }
        }
        var retry = first
        if (refreshed != null) {
            credential = refreshed
            retry = send(credential)
        }
        if (authStore.accountVersion != immediateVersion) throw ComplianceFailure("AUTH_SESSION_EXPIRED")
        // Logout happens only if nobody replaced the credential meanwhile, so a concurrent refresh
        // is not undone.
        if (retry.status == 401 && cred() == credential) authStore.logout()
        return retry
    }

    suspend fun authGet(path: String): GwResponse = accountRequest { gw.get(path, gw.auth(it)) }

    /** best-effort な行動記録。失敗は無視する。 */
    @Suppress("TooGenericExceptionCaught")
    internal suspend fun postClientEvent(type: String, entry: String?) {
        try {
            accountRequest {
                gw.post(
                    "/api/mobile/me/analytics-events",
                    JsonValue.obj(mapOf("type" to JsonValue.str(type), "entry" to JsonValue.str(entry.orEmpty()))),
                    gw.auth(it),
                )
            }
        } catch (_: Exception) {
            // best-effort: 送信失敗は無視する
        }
    }

    /**
     * guest → 昇格ゲート。server が GUEST_PLAY_ONLY で却下したら guest 昇格を要求し、
     * 同じ user が非guest になるまで 400ms 間隔で最長 120s poll して intent_resumed を記録し、
     * 1 回だけ [retry] を呼ぶ。再試行済・user 変化・昇格要求の取消・deadline 超過は元の応答をそのまま返す。
     */
    private suspend fun resolveGuestGate(
        response: GwResponse,
        retried: Boolean,
        retry: suspend () -> GwResponse,
    ): GwResponse {
        if (response.code != "GUEST_PLAY_ONLY" || retried) return response
        authStore.requestGuestUpgrade()
        // The user is captured here so that a sign-in as someone else ends the wait instead of
        // resuming.
        val promotingUser = authStore.currentAuth()?.userId
        val deadline = TimeSource.Monotonic.markNow()
        if (deadline.elapsedNow().inWholeMilliseconds >= 120_000L) return response
        delay(400)
        while (true) {
            val auth = authStore.currentAuth() ?: return response
            if (auth.userId != promotingUser) return response
            if (!authStore.isGuest) break
            if (!authStore.guestUpgradeRequested.value || deadline.elapsedNow().inWholeMilliseconds >= 120_000L) return response
            delay(400)
        }
        postClientEvent("intent_resumed", "server-gate")
        return retry()
    }

    suspend fun authPost(
        path: String,
        body: JsonValue,
        extra: Map<String, String> = emptyMap(),
        retried: Boolean = false,
    ): GwResponse {
        // Only the send runs inside the barrier; the guest-upgrade polling runs after it is
        // released.
        val response = stateSync.write {
            accountRequest { gw.post(path, body, gw.auth(it) + extra) }
        }
        // Passing true makes the guest gate run at most once per call, so a second GUEST_PLAY_ONLY
        // is returned rather than looping.
        return resolveGuestGate(response, retried) { authPost(path, body, extra, true) }
    }
}
