/*
 * Holds the signed-in session: init restores a persisted session, memory keeps it in current and
 * holder, and StateFlows publish its state to push-binding and account observers. Besides init,
 * only save, completeLogin and logout change the session, and each either bumps accountRevision
 * for a new account generation or keeps it for a same-user renewal. A "pending" marker is written
 * before multi-key writes, so init can find a half-finished write and drop it. Remembered-login
 * and guest-recovery secrets live under their own keys and are bound to the normalized
 * sessionScope.
 */
package com.obrivex.android.platform

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * When sessionScope is set, the persisted session, remembered login and guest recovery are matched
 * against it after normalizing. A null scope matches records saved with a blank scope.
 */
class AuthStore(
    private val store: KeyValueStore,
    private val sessionScope: String? = null,
) {
    /**
     * The session keys without constants here ("auth_access_token", "auth_user_id" and the others)
     * are written as literals below, so renaming a key means updating every literal use.
     */
    private companion object {
        const val KEY_REMEMBERED_TOKEN = "auth_remembered_login_token"
        const val KEY_REMEMBERED_EXPIRY = "auth_remembered_login_expiry"
        const val KEY_REMEMBERED_SCOPE = "auth_remembered_login_scope"
        const val KEY_GUEST_TOKEN = "auth_guest_recovery"
        const val KEY_GUEST_EXPIRY = "auth_guest_recovery_expiry"
        const val KEY_GUEST_SCOPE = "auth_guest_recovery_scope"
        const val KEY_GUEST_WRITE = "auth_guest_recovery_write"
        const val KEY_SESSION_WRITE = "auth_session_write"
        const val KEY_SESSION_SCOPE = "auth_session_scope"
        const val KEY_ACCOUNT_KIND = "auth_account_kind"
    }

    /** 进程内 access token 快照 */
    val holder = CredentialHolder()
    /**
     * Null means logged out. Volatile makes writes from one thread visible to readers on others.
     */
    @Volatile private var current: PlatformAuthInfo? = null
    /**
     * True while a session exists only in memory, with no persisted token, until completeLogin
     * saves it. The getter is renamed so it does not clash with the isLoginPending() function on
     * the JVM.
     */
    @get:JvmName("loginPendingValue") var isLoginPending = false
        private set
    fun isLoginPending(): Boolean = isLoginPending
    /**
     * Generation counter that only increases: restore, a new account, logout and a failed save
     * each add one.
     */
    @Volatile private var accountRevision = 0L

    internal val accountVersion: Long
        get() = accountRevision

    private val _sessionActive = MutableStateFlow(false)
    /** 仅成功 restore/login 后发射，供 Vivo 等推送绑定以"会话就绪"为契约 */
    private val _pushSession = MutableStateFlow<PushAccount?>(null)
    internal val pushSession: StateFlow<PushAccount?> = _pushSession.asStateFlow()
    /**
     * Pairs userId with the revision at which it became active; null when logged out.
     */
    private val _accountSession = MutableStateFlow<AccountSessionIdentity?>(null)
    internal val accountSession: StateFlow<AccountSessionIdentity?> = _accountSession.asStateFlow()

    val sessionActive: StateFlow<Boolean> = _sessionActive.asStateFlow()

    private val _guestUpgradeRequested = MutableStateFlow(false)
    val guestUpgradeRequested: StateFlow<Boolean> = _guestUpgradeRequested.asStateFlow()

    /**
     * Has no effect for non-guests; logout resets it.
     */
    fun requestGuestUpgrade() { if (isGuest()) _guestUpgradeRequested.value = true }
    fun dismissGuestUpgrade() { _guestUpgradeRequested.value = false }

    fun currentAuth(): PlatformAuthInfo? = current

    init {
        // A guest-recovery write interrupted by process death leaves the marker set, so the
        // partial guest keys are wiped.
        if (store.getSensitiveString(KEY_GUEST_WRITE) == "pending") clearGuestRecovery()
        val token = store.getSensitiveString("auth_access_token")
        val refresh = store.getSensitiveString("auth_refresh_token") ?: ""
        val incomingScope = sessionScope.normalizedScope()
        val writeState = store.getSensitiveString(KEY_SESSION_WRITE)
        val savedScope = store.getString(KEY_SESSION_SCOPE).normalizedScope()
        // An interrupted session write means the keys may mix two accounts, so everything is
        // cleared.
        if (writeState == "pending") {
            logout()
        } else if (
            !token.isNullOrBlank() &&
            incomingScope != null && savedScope != null && savedScope != incomingScope
        ) {
            // Reached only when both scopes are non-blank and differ. For example, saved "api/v1"
            // against incoming "api/v2/" (normalized to "api/v2") logs out, while a missing saved
            // scope keeps the session.
            logout()
        } else if (!token.isNullOrBlank()) {
            val userId = store.getString("auth_user_id") ?: ""
            // Missing values read as 0, so a session without auth_expires_at counts as expired in
            // accessExpired.
            val loggedInAt = store.getLong("auth_logged_in_at", 0L)
            val expiresAt = store.getLong("auth_expires_at", 0L)
            val accountKind = store.getString(KEY_ACCOUNT_KIND)
            current = PlatformAuthInfo(
                clientCredential = token,
                userId = userId,
                loggedInAt = loggedInAt,
                refreshToken = refresh,
                expiresAtEpochMillis = expiresAt,
                accountKind = accountKind,
            )
            val a = current!!
            holder.set(a.clientCredential)
            // A restored session counts as a new generation for observers.
            accountRevision += 1L
            _accountSession.value = AccountSessionIdentity(a.userId, accountRevision)
            publishPushSession()
            _sessionActive.value = true
        }
        // 迁移清理：删除旧版本遗留的 key。
        store.remove("client_credential")
        store.remove("client_credential_id")
        store.remove("user_id")
        store.remove("logged_in_at")
    }

    /**
     * Both getters are renamed so they do not clash on the JVM with the isLoggedIn() and isGuest()
     * functions.
     */
    @get:JvmName("loggedInValue") val isLoggedIn: Boolean get() = isLoggedIn()
    @get:JvmName("guestValue") val isGuest: Boolean get() = isGuest()
    @JvmName("accountVersionValue") internal fun getAccountVersion(): Long = accountVersion
    @JvmName("pushSessionFlow") internal fun getPushSession(): StateFlow<PushAccount?> = pushSession
    fun isLoggedIn(): Boolean = !current?.clientCredential.isNullOrBlank()
    fun isGuest(): Boolean = current?.accountKind == "GUEST"
    /**
     * Reads holder rather than current; both are set together in init, save and logout.
     */
    fun credential(): String? = holder.get()?.takeIf { it.isNotBlank() }
    fun refreshToken(): String? = current?.refreshToken?.takeIf { it.isNotBlank() }
    /**
     * Uses a 30-second margin: with expiresAt 100_000 and now 70_000, 100_000 <= 100_000 gives
     * true. With no session it also returns true.
     */
    fun accessExpired(now: Long = nowEpochMillis()): Boolean = current?.let { it.expiresAtEpochMillis <= now + 30_000 } ?: true

    /**
     * The pendingLogin default is evaluated before this call updates isLoginPending, so saving
     * again during a pending login stays pending unless freshLogin is true.
     */
    fun save(
        info: PlatformAuthInfo,
        freshLogin: Boolean = false,
        pendingLogin: Boolean = isLoginPending && !freshLogin,
    ) {
        // 激活态必须持有 access token。
        if (info.clientCredential.isNullOrBlank()) throw IllegalArgumentException("登录成功但未返回访问令牌。")
        // 挂起登录的续存沿用已有的 remember 秘密
        val remembered = if (!freshLogin && isLoginPending && info.rememberedLoginToken == null) {
            // Carries the remembered secret kept in memory from the pending login into the session
            // that is about to be persisted.
            info.copy(
                rememberedLoginToken = current?.rememberedLoginToken,
                rememberedLoginExpiresAtMillis = current?.rememberedLoginExpiresAtMillis ?: 0L,
            )
        } else {
            info
        }
        // 非新登录且未返回账号类型时沿用当前账号类型
        val resolved = if (!freshLogin && remembered.accountKind == null) {
            remembered.copy(accountKind = current?.accountKind)
        } else {
            remembered
        }
        try {
            if (freshLogin) CarrierLoginAttempts.preventResumeAfterNewLogin(store)
            // An invalid or expired guest token throws here, so the catch below rolls the session
            // back.
            resolved.guestRecoveryToken?.let { saveGuestRecovery(it, resolved.guestRecoveryExpiresAtMillis) }
            // 新登录、挂起登录或换账号时清除 Vivo 推送绑定记录。
            if (freshLogin || pendingLogin || current?.userId != info.userId) store.remove("vivo_push_bound_account")
            // 先持久写 pending：任一子键提交后进程死亡，重启必须退出而不是混入旧账号权限。
            if (pendingLogin) {
                // Nothing restorable is left on disk, so a restart during a pending login comes up
                // logged out.
                store.removeSensitiveString("auth_access_token")
                store.removeSensitiveString("auth_refresh_token")
                store.remove("auth_session_scope")
            } else {
                store.putSensitiveString(KEY_SESSION_WRITE, "pending")
                store.putSensitiveString("auth_access_token", info.clientCredential)
                if (info.refreshToken.isNullOrBlank()) store.removeSensitiveString("auth_refresh_token") else store.putSensitiveString("auth_refresh_token", info.refreshToken)
                store.putString("auth_user_id", info.userId)
                store.putLong("auth_logged_in_at", info.loggedInAt)
                store.putLong("auth_expires_at", info.expiresAtEpochMillis)
                // Falls back to "REGISTERED" when neither info nor current supplies a kind.
                store.putString(KEY_ACCOUNT_KIND, resolved.accountKind ?: "REGISTERED")
                // Writes the scope only when it is non-blank.
                sessionScope.normalizedScope()?.let { store.putString(KEY_SESSION_SCOPE, it) }
                if (remembered.rememberedLoginToken != null) {
                    store.putSensitiveString(KEY_REMEMBERED_TOKEN, remembered.rememberedLoginToken)
                    store.putLong(KEY_REMEMBERED_EXPIRY, remembered.rememberedLoginExpiresAtMillis)
                    store.putString(KEY_REMEMBERED_SCOPE, sessionScope.normalizedScope().orEmpty())
                }
                // Clearing the marker last makes the written keys valid for init on the next
                // start.
                store.removeSensitiveString(KEY_SESSION_WRITE)
            }
        } catch (t: Throwable) {
            // 回滚只删除本次新增的 remember 秘密。
            if (remembered.rememberedLoginToken != null) clearRememberedLogin()
            store.removeSensitiveString("auth_access_token")
            store.removeSensitiveString("auth_refresh_token")
            store.remove("auth_session_scope")
            // A failed save leaves the store logged out in memory, bumps the generation, then
            // rethrows the original error.
            current = null
            _pushSession.value = null
            isLoginPending = false
            holder.set(null)
            accountRevision += 1L
            _accountSession.value = null
            _sessionActive.value = false
            throw t
        }
        // Memory keeps resolved, which includes any reused remembered secret and account kind,
        // while most persisted fields come from info.
        current = resolved
        isLoginPending = pendingLogin
        holder.set(info.clientCredential)
        // 同一 user_id 只是续期，不更换账号世代。
        if (!freshLogin && _accountSession.value?.userId == info.userId) {
            _sessionActive.value = true
            publishPushSession()
            return
        }
        // Example: accountSession holds ("u1", 3); a non-fresh save for "u1" keeps revision 3,
        // while "u2" or any fresh login makes it 4.
        accountRevision += 1L
        _accountSession.value = AccountSessionIdentity(info.userId, accountRevision)
        _sessionActive.value = true
        publishPushSession()
    }

    private fun publishPushSession() {
        // No push account is published while a login is pending, for a blank userId, or for
        // guests.
        val session = current?.takeUnless { isLoginPending || it.userId.isBlank() || it.accountKind == "GUEST" }
            ?.let { PushAccount(it.userId, accountRevision, it.clientCredential) }
        _pushSession.value = session
    }

    internal fun recordPushBinding(account: PushAccount?) {
        // Persists the binding only if it equals the account published right now; a stale account
        // from an older revision clears the record instead.
        if (account != null && _pushSession.value == account) {
            store.putString("vivo_push_bound_account", account.userId)
        } else {
            store.remove("vivo_push_bound_account")
        }
    }

    /**
     * 把挂起的登录转为正式会话并持久化。
     */
    fun completeLogin() {
        // Since freshLogin stays false, the same user keeps the current revision and only the
        // persisted keys and pending flag change.
        val known = current ?: error("登录已失效，请重新登录")
        save(known, pendingLogin = false)
    }

    // 过期或作用域不符时清除 remember 秘密。
    fun rememberedLoginToken(): String? {
        // A missing expiry reads as 0, so a token with no expiry is cleared and null is returned.
        val expires = store.getLong(KEY_REMEMBERED_EXPIRY, 0L)
        val now = nowEpochMillis()
        if (
            expires <= now || store.getString(KEY_REMEMBERED_SCOPE).normalizedScope() != sessionScope.normalizedScope()
        ) {
            clearRememberedLogin()
            return null
        }
        return store.getSensitiveString(KEY_REMEMBERED_TOKEN)?.takeIf { it.isNotBlank() }
    }
    fun clearRememberedLogin() {
        store.removeSensitiveString(KEY_REMEMBERED_TOKEN)
        store.remove(KEY_REMEMBERED_EXPIRY)
        store.remove(KEY_REMEMBERED_SCOPE)
    }

    /**
     * Checks only the scope and whether a token exists, not its expiry or format, so it can be
     * true while guestRecoveryToken() returns null.
     */
    fun hasGuestRecoveryRecord(): Boolean =
        store.getString(KEY_GUEST_SCOPE).normalizedScope() == sessionScope.normalizedScope() &&
            !store.getSensitiveString(KEY_GUEST_TOKEN).isNullOrBlank()

    fun guestRecoveryToken(): String? {
        if (store.getSensitiveString(KEY_GUEST_WRITE) == "pending") {
            clearGuestRecovery()
            return null
        }
        val expires = store.getLong(KEY_GUEST_EXPIRY, 0L)
        val now = nowEpochMillis()
        // An expired or out-of-scope record returns null but stays stored, unlike
        // rememberedLoginToken, which deletes it.
        if (
            expires <= now ||
            store.getString(KEY_GUEST_SCOPE).normalizedScope() != sessionScope.normalizedScope()
        ) return null
        // Returns the token only if it is exactly 64 characters drawn from letters, digits, '_'
        // and '-'.
        return store.getSensitiveString(KEY_GUEST_TOKEN)?.takeIf { Regex("[A-Za-z0-9_-]{64}") matches it }
    }

    private fun saveGuestRecovery(token: String, expiresAtEpochMillis: Long) {
        if (!(Regex("[A-Za-z0-9_-]{64}") matches token) || expiresAtEpochMillis <= nowEpochMillis()) {
            throw IllegalArgumentException("游客恢复凭证无效")
        }
        // The marker brackets the three writes; if they are cut off, init and guestRecoveryToken
        // discard the record.
        store.putSensitiveString(KEY_GUEST_WRITE, "pending")
        store.putSensitiveString(KEY_GUEST_TOKEN, token)
        store.putLong(KEY_GUEST_EXPIRY, expiresAtEpochMillis)
        store.putString(KEY_GUEST_SCOPE, sessionScope.normalizedScope().orEmpty())
        store.removeSensitiveString(KEY_GUEST_WRITE)
    }

    fun clearGuestRecovery() {
        store.removeSensitiveString(KEY_GUEST_TOKEN)
        store.remove(KEY_GUEST_EXPIRY)
        store.remove(KEY_GUEST_SCOPE)
        store.removeSensitiveString(KEY_GUEST_WRITE)
    }

    /**
     * Remembered-login and guest-recovery secrets survive logout; they have their own clear
     * functions.
     */
    fun logout() {
        _guestUpgradeRequested.value = false
        // 先递增账号世代，再抹除本地秘密。
        accountRevision += 1L
        current = null
        _pushSession.value = null
        store.remove("vivo_push_bound_account")
        isLoginPending = false
        holder.set(null)
        _accountSession.value = null
        _sessionActive.value = false
        store.removeSensitiveString("auth_access_token")
        store.removeSensitiveString("auth_refresh_token")
        store.remove("auth_user_id")
        store.remove("auth_logged_in_at")
        store.remove("auth_expires_at")
        store.remove("auth_account_kind")
        store.remove(KEY_SESSION_SCOPE)
        store.removeSensitiveString(KEY_SESSION_WRITE)
    }

    /**
     * Trims whitespace and trailing slashes, so " api/v1/ " becomes "api/v1", and "/" or blank
     * becomes null.
     */
    private fun String?.normalizedScope(): String? = this?.trim()?.trimEnd('/')?.ifBlank { null }
}
