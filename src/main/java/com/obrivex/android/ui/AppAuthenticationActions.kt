/*
 * Runs sign-in and account-state handling for AppViewModel. The guest, SMS, password and
 * initial-password flows check their input against the shared _login form, then hand a suspend
 * block to implRunAuth. implRunAuth marks the form busy, runs the block under a loginRequests
 * guard, saves the returned session, then syncs legal consent and either continues the pending
 * login or asks for consent. Request guards are invalidated on cancel, reset and logout so stale
 * results are dropped, and a session issued to a stale request is revoked. Logout clears
 * per-account state, and account refreshes keep a content result only while the account version
 * and per-key revision still match.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.LegalConsentStatus
import com.obrivex.android.platform.syncStartupLegalConsent
import com.obrivex.android.runtime.AppRuntime
import com.obrivex.android.platform.ReceivedLikeCounts
import androidx.lifecycle.viewModelScope
import com.obrivex.android.platform.AccountBalance
import com.obrivex.android.platform.AccountSuspendedFailure
import com.obrivex.android.platform.CarrierLoginCancelled
import com.obrivex.android.platform.CommunitySort
import com.obrivex.android.platform.DirectMessageRealtimeState
import com.obrivex.android.platform.GuestLoginFailure
import com.obrivex.android.platform.PlatformAuthInfo
import com.obrivex.android.platform.SmsDispatchRejected
import com.obrivex.android.platform.UsageSummary
import com.obrivex.android.platform.nowEpochMillis
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Reads profile, security, balance, usage and social profile one after another, each through
 * request.read, and stops at the first read that reports the request is no longer current.
 */
internal suspend fun AppViewModel.loadAccountSnapshot(
    request: AccountRequestGuard.Request,
    rt: AppRuntime
) {
    // The revision is captured before the fetch. If a local profile edit bumps it while
    // fetchProfile is in flight, the fetched profile is not written, so older server data cannot
    // overwrite the edit.
    val profileRevision = profileRevision
    // A null result from read means the request is no longer current, so the refresh stops.
    val profile = (request.read { rt.api.fetchProfile() } ?: return).getOrNull()
    profile?.let { result ->
        if (result.id != request.accountId) return
        // The write is also skipped while a profile media stage is active.
        if (profileRevision == this.profileRevision && _profileMediaStage.value == null) {
            _profile.value = result
        }
    }
    (request.read { rt.api.accountSecurity() } ?: return).getOrNull()?.let { result -> _accountSecurity.value = result }
    // Profile works are loaded whenever the profile fetch succeeded, even if the write above was
    // skipped.
    if (profile != null) {
        loadProfileWorks()
    }
    (request.read { rt.api.fetchBalance() } ?: return).getOrNull()?.let { result -> _balance.value = result }
    (request.read { rt.api.fetchUsage() } ?: return).getOrNull()?.let { result -> _usage.value = result }
    // Unlike the earlier reads, a failed social profile fetch writes null here instead of keeping
    // the old value.
    _mySocialProfile.value = (request.read { rt.api.socialProfile(request.accountId) } ?: return).getOrNull()
}

/**
 * Fetches the current consent status and passes it to syncStartupLegalConsent with the request's
 * isCurrent check and an accept callback. An exception from legalConsentStatus propagates;
 * implRunAuth runs this inside consentRequest.read.
 */
internal suspend fun syncCurrentAppLegalConsent(
    request: AccountRequestGuard.Request,
    rt: AppRuntime
): LegalConsentStatus {
    val accountId = request.accountId
    val status = rt.api.legalConsentStatus()
    return syncStartupLegalConsent(
        accountId,
        status,
        isCurrent = request::isCurrent
    ) { consents -> rt.api.acceptLegalConsents(consents) }
}

/**
 * Login requests are invalidated before any logout, so an in-flight login cannot complete
 * afterwards. Logout runs only when the auth store reports a pending login, and the form is reset
 * in every case.
 */
fun AppViewModel.implCancelLogin() {
    pendingLoginGame = null
    _gameLoginRequested.value = false
    loginRequests.invalidate()
    val released = runtime?.authStore?.takeIf { it.isLoginPending() }
    if (released != null) logout()
    resetLogin()
}

// Carries an unconfirmed guest creation over, so it can be retried with the same challenge.
fun LoginForm.preserveUnresolvedGuest(previous: LoginForm): LoginForm = if (
    previous.guestCreationUncertain
) {
    // For example, a previous form with guestCreationUncertain true and a given challenge and
    // expiry yields a new form with those same values, so the next guest attempt reuses that
    // challenge.
    copy(
        guestCreationUncertain = true,
        guestChallenge = previous.guestChallenge,
        guestExpiresAt = previous.guestExpiresAt,
        guestCreationNeedsConfirmation = previous.guestCreationNeedsConfirmation,
        guestLegalVersions = previous.guestLegalVersions,
    )
} else {
    this
}

/**
 * Invalidates the carrier, login, SMS and captcha guards, then rebuilds the form from defaults.
 * Carrier flags, guest availability and the SMS countdown are kept, so an active cooldown survives
 * a reset, and unresolved guest creation data is carried over.
 */
fun AppViewModel.implResetLogin() {
    carrierConfigRequests.invalidate()
    carrierLoginLauncher?.cancel()
    carrierLoginLauncher = null
    loginRequests.invalidate()
    smsRequests.invalidate()
    captchaRequests.invalidate()
    val previous = _login.value
    _login.value = LoginForm(
        carrierPending = previous.carrierPending,
        carrierAvailable = previous.carrierAvailable,
        guestAvailable = previous.guestAvailable,
        countdown = previous.countdown,
    ).preserveUnresolvedGuest(previous)
}

/**
 * A failed availability check is treated as guest login unavailable. A stale result, where read
 * returns null, leaves the form untouched.
 */
fun AppViewModel.implLoadGuestLogin() {
    val rt = runtime ?: return
    if (_login.value.busy) return
    val request = loginRequests.begin(rt.authStore, false) ?: return
    viewModelScope.launch {
        val result = request.read { rt.api.guestLoginAvailable() } ?: return@launch
        _login.value = _login.value.copy(
            guestAvailable = result.getOrElse { false },
        )
    }
}

/**
 * Allowed only after guest recovery has failed and nobody is signed in. Clearing the stored
 * recovery record makes implLoginGuest see no record and create a new guest. Clearing the
 * challenge forces a fresh one.
 */
fun AppViewModel.implForgetGuestAndLogin() {
    val rt = runtime ?: return
    if (_login.value.busy || !_login.value.guestRecoveryFailed || rt.authStore.isLoggedIn()) return
    rt.authStore.clearGuestRecovery()
    _login.value = _login.value.copy(
        guestChallenge = "",
        guestExpiresAt = 0L,
        guestRecovering = false,
        guestRecoveryFailed = false,
        guestCreationUncertain = false,
        guestCreationNeedsConfirmation = false,
        guestLegalVersions = emptyList(),
    )
    implLoginGuest()
}

/**
 * Clearing guestCreationUncertain is what lets prepareGuestChallenge pass its check instead of
 * throwing again. The cleared challenge and expiry force a new challenge fetch.
 */
fun AppViewModel.implConfirmNewGuestAfterUncertainCreation() {
    val rt = runtime ?: return
    if (_login.value.busy || !_login.value.guestCreationNeedsConfirmation ||
        rt.authStore.isLoggedIn()
    ) return
    _login.value = _login.value.copy(
        guestChallenge = "",
        guestExpiresAt = 0L,
        guestCreationUncertain = false,
        guestCreationNeedsConfirmation = false,
        guestLegalVersions = emptyList(),
    )
    implLoginGuest()
}

/**
 * Recovers a guest with the stored token when a record exists, and creates one otherwise. The call
 * is made at most twice, and the second attempt happens only after an expired challenge on the
 * first.
 */
fun AppViewModel.implLoginGuest() {
    val rt = runtime ?: return
    if (_login.value.busy || !_login.value.guestAvailable || rt.authStore.isLoggedIn()) return
    // Both values are read once, before the coroutine starts, so every attempt uses the same mode
    // and token.
    val hadGuestRecord = rt.authStore.hasGuestRecoveryRecord()
    val existingToken = rt.authStore.guestRecoveryToken()
    // With a stored token, the unconfirmed creation data is dropped, so the token path fetches a
    // fresh challenge.
    if (existingToken != null && _login.value.guestCreationUncertain) {
        _login.value = _login.value.copy(
            guestChallenge = "",
            guestExpiresAt = 0L,
            guestCreationUncertain = false,
            guestLegalVersions = emptyList(),
        )
    }
    _login.value = _login.value.copy(
        guestRecovering = hadGuestRecord,
        guestRecoveryFailed = false,
        guestCreationNeedsConfirmation = false,
    )

    // A CancellationException is rethrown by implRunAuth rather than shown as a login error.
    fun AccountRequestGuard.Request.requireCurrent() {
        if (!isCurrent()) throw CancellationException("Login was canceled")
    }

    suspend fun prepareGuestChallenge(
        hadGuestRecord: Boolean,
        request: AccountRequestGuard.Request,
    ) {
        // Creating a new guest while the last creation is still unconfirmed would need a new
        // challenge. The flow instead sets guestCreationNeedsConfirmation and throws, and
        // implRunAuth shows the message. The user must then go through
        // implConfirmNewGuestAfterUncertainCreation.
        if (!hadGuestRecord && _login.value.guestCreationUncertain) {
            _login.value = _login.value.copy(
                guestCreationNeedsConfirmation = true,
            )
            throw IllegalStateException("上次游客创建结果未确认，且恢复请求已过期。请确认是否重新创建游客。")
        }
        // Checking currency after each API call keeps a canceled login from writing challenge data
        // into the form.
        val challenge = rt.api.guestChallenge().also { request.requireCurrent() }
        val versions = rt.api.guestLegalVersions().also { request.requireCurrent() }
        _login.value = _login.value.copy(
            guestChallenge = challenge.first,
            guestExpiresAt = challenge.second,
            guestLegalVersions = versions,
        )
    }

    runAuth { request ->
        if (hadGuestRecord && existingToken == null) {
            _login.value = _login.value.copy(
                guestRecoveryFailed = true,
            )
            throw GuestLoginFailure(
                code = "GUEST_RECOVERY_UNAVAILABLE",
                message = "本机游客恢复记录已失效，请保留记录或确认放弃后新建",
            )
        }
        // For example, after a reset guestExpiresAt is 0L, which is always at or before now, so a
        // challenge is fetched first.
        if (_login.value.guestChallenge.isBlank() ||
            _login.value.guestExpiresAt <= nowEpochMillis()
        ) {
            prepareGuestChallenge(hadGuestRecord, request)
        }
        // Runs attempts 0 and 1. Each attempt either returns the session or throws, so the loop
        // never falls through.
        repeat(2) { attempt ->
            request.requireCurrent()
            val form = _login.value
            // The form is marked uncertain before the call. If the call fails with anything other
            // than GuestLoginFailure, the flag stays true and preserveUnresolvedGuest carries it
            // over resets.
            if (!hadGuestRecord) {
                _login.value = form.copy(guestCreationUncertain = true)
            }
            try {
                return@runAuth rt.api.loginGuest(
                    challenge = form.guestChallenge,
                    createIfMissing = !hadGuestRecord,
                    legalVersions = form.guestLegalVersions,
                    recoveryToken = existingToken,
                ).also {
                    // The flag is cleared only while the request is current. A stale success keeps
                    // it, and implRunAuth revokes that session.
                    if (request.isCurrent()) _login.value = _login.value.copy(guestCreationUncertain = false)
                }
            } catch (error: GuestLoginFailure) {
                request.requireCurrent()
                // A GuestLoginFailure restores the flag to its value before this attempt.
                _login.value = _login.value.copy(
                    guestCreationUncertain = form.guestCreationUncertain,
                )
                // Only GUEST_CHALLENGE_EXPIRED on attempt 0 is retried. Any other code, or expiry
                // on attempt 1, is rethrown, and guestRecoveryFailed becomes true only for
                // GUEST_RECOVERY_UNAVAILABLE.
                if (error.code != "GUEST_CHALLENGE_EXPIRED" || attempt != 0) {
                    _login.value = _login.value.copy(
                        guestRecoveryFailed = error.code == "GUEST_RECOVERY_UNAVAILABLE",
                    )
                    throw error
                }
                // Fetches a new challenge, then the loop reads the refreshed form on attempt 1.
                prepareGuestChallenge(hadGuestRecord, request)
            }
        }
        error("游客登录未完成，请重试")
    }
}

/**
 * The old key and image are cleared at once, so a stale key cannot be submitted while the new one
 * loads. The failure paths pass clearError = false to keep their message.
 */
fun AppViewModel.implLoadCaptcha(clearError: Boolean = true) {
    val rt = runtime ?: return
    if (_login.value.busy) return
    val request = captchaRequests.begin(rt.authStore, false) ?: return
    _login.value = _login.value.copy(
        captchaKey = "",
        captchaImage = "",
        captchaLoading = true,
        error = if (clearError) null else _login.value.error,
    )

    viewModelScope.launch {
        if (!request.isCurrent()) return@launch
        // Captured after launch, so the captcha kind follows the form at that moment.
        val smsCaptchaRequired = _login.value.smsCaptchaRequired
        request.read { rt.api.loginCaptcha(smsCaptchaRequired) }
            ?.onSuccess { challenge ->
                _login.value = _login.value.copy(
                    captchaKey = challenge.first,
                    captchaImage = challenge.second,
                    captchaLoading = false,
                )
            }
            ?.onFailure { error ->
                _login.value = _login.value.copy(
                    captchaKey = "",
                    captchaImage = "",
                    captchaLoading = false,
                    error = error.connectionFailureMessage("图形验证码加载失败"),
                )
            }
    }
}

/**
 * Invalidating first keeps an in-flight load from repopulating the key and image cleared below.
 */
fun AppViewModel.implClearLoginCaptcha() {
    captchaRequests.invalidate()
    _login.value = _login.value.copy(
        captchaLoading = false,
        captchaKey = "",
        captchaImage = "",
        smsCaptchaRequired = false,
    )
}

/**
 * Counts down against a fixed deadline, so delays do not add drift. For example, 59,001 ms left
 * gives (59001+999)/1000 = 60, 1 ms gives 1, and zero or less gives 0 after clamping, which ends
 * the loop. Polling every 250 ms keeps the display within a quarter second.
 */
fun AppViewModel.implStartCountdown() {
    // Cancelling the previous job leaves only one loop writing the countdown.
    countdownJob?.cancel()
    val deadline = nowEpochMillis() + 60_000L
    _login.value = _login.value.copy(countdown = 60)
    countdownJob = viewModelScope.launch {
        while (true) {
            val remaining =
                ((deadline - nowEpochMillis() + 999L) / 1_000L)
                    .coerceIn(0L, 60L)
                    .toInt()
            _login.value = _login.value.copy(countdown = remaining)
            if (remaining == 0) break
            delay(250)
        }
    }
}

fun AppViewModel.implSendSmsCode(
    phone: String,
    captchaKey: String,
    captchaAnswer: String,
    rememberDevice: Boolean,
) {
    val rt = runtime ?: return
    if (_login.value.busy) return
    // Sending is blocked during cooldown, and the message shows the remaining seconds.
    if (_login.value.countdown > 0) {
        _login.value = _login.value.copy(error = "请等待 ${_login.value.countdown} 秒后重新获取验证码")
        return
    }

    val normalized = normalizePhone(phone)
    if (!normalized.matches(phonePattern)) {
        _login.value = _login.value.copy(error = "请输入正确的 11 位手机号")
        return
    }
    // Requires a captcha that is currently required and finished loading, a key equal to the one
    // in the form, and a six-digit answer. Any miss shows the same message.
    if (!_login.value.smsCaptchaRequired || _login.value.captchaLoading ||
        captchaKey.isBlank() || captchaKey != _login.value.captchaKey ||
        !captchaAnswer.matches(Regex("^[0-9]{6}$"))
    ) {
        _login.value = _login.value.copy(error = "请输入 6 位图形验证码")
        return
    }

    val request = smsRequests.begin(rt.authStore, false) ?: return
    _login.value = _login.value.copy(error = null, busy = true)
    // The cooldown starts before the request so repeated taps are blocked. Only a dispatch
    // rejection resets it.
    startCountdown()
    viewModelScope.launch {
        // A result carrying a session goes straight to runAuth through PhoneChallengeSession.
        // Otherwise the form switches to code entry with codeSent set.
        request.read { PhoneChallengeCompletion(rt, normalized, captchaKey, captchaAnswer, rememberDevice)() }
            ?.onSuccess { result ->
                if (result.session != null) {
                    // busy must be false before runAuth, because implRunAuth returns without
                    // running the block while the form is busy.
                    countdownJob?.cancel()
                    _login.value = _login.value.copy(
                        captchaKey = "",
                        captchaImage = "",
                        smsCaptchaRequired = false,
                        busy = false,
                        countdown = 0,
                    )
                    runAuth(block = PhoneChallengeSession(result))
                } else {
                    _login.value = _login.value.copy(
                        captchaKey = "",
                        captchaImage = "",
                        smsCaptchaRequired = false,
                        busy = false,
                        error = null,
                        noticeMessage = null,
                        codeSent = true,
                        devSmsCode = result.developmentCode,
                    )
                }
            }
            ?.onFailure { error ->
                _login.value = _login.value.copy(
                    busy = false,
                    error = error.connectionFailureMessage("发送失败"),
                )
                // A rejected dispatch clears the cooldown so the user can retry at once. Other
                // failures keep the running countdown.
                if (error is SmsDispatchRejected) {
                    countdownJob?.cancel()
                    _login.value = _login.value.copy(countdown = 0)
                }
                // A fresh captcha is loaded while the failure message is kept.
                loadCaptcha(clearError = false)
            }
    }
}

/**
 * Password login checks the account, the password and a captcha answer of exactly five characters
 * after trimming. The SMS path instead expects six digits.
 */
fun AppViewModel.implLoginByPassword(phone: String, password: String, captchaKey: String, captchaAnswer: String) {
    val rt = runtime ?: return
    if (_login.value.busy || _login.value.captchaLoading) return
    val account = phone.trim()
    if (account.isBlank()) {
        _login.value = _login.value.copy(error = "请输入用户名或手机号")
        return
    }
    if (password.isBlank()) {
        _login.value = _login.value.copy(error = "请输入登录密码")
        return
    }
    if (captchaKey.isBlank() || captchaAnswer.trim().length != 5) {
        _login.value = _login.value.copy(error = "请输入 5 位图形验证码")
        return
    }
    // With this flag, any login failure reloads the captcha.
    runAuth(refreshCaptchaOnFailure = true) {
        rt.api.loginByPassword(
            phone = account,
            password = password,
            challengeId = captchaKey,
            challengeAnswer = captchaAnswer,
        )
    }
}

/**
 * Nothing here checks busy, but implRunAuth ignores the call while a login is in progress.
 */
fun AppViewModel.implVerifyCode(
    phone: String,
    code: String,
    rememberDevice: Boolean,
) {
    val rt = runtime ?: return
    val normalized = normalizePhone(phone)
    if (!normalized.matches(phonePattern)) {
        _login.value = _login.value.copy(error = "请输入正确的 11 位手机号")
        return
    }
    if (!code.trim().matches(Regex("^\\d{6}$"))) {
        _login.value = _login.value.copy(error = "请输入 6 位短信验证码")
        return
    }
    runAuth {
        rt.api.verifyPhoneLogin(
            phone = normalized,
            code = code.trim(),
            rememberDevice = rememberDevice,
        )
    }
}

/**
 * Valid only while the form asks for an initial password. On success completeLogin finalizes the
 * stored login. If that throws, user-bound state is cleared and the form resets with an error,
 * keeping unresolved guest data.
 */
fun AppViewModel.implSubmitInitialPassword(password: String, confirmation: String) {
    val rt = runtime ?: return
    if (!_login.value.needsInitialPassword || _login.value.busy) return
    val error = initialPasswordError(password, confirmation)
    if (error != null) {
        _login.value = _login.value.copy(error = error)
        return
    }
    val request = loginRequests.begin(rt.authStore) ?: return
    _login.value = _login.value.copy(busy = true, error = null)
    viewModelScope.launch {
        val result = request.read { rt.api.initializeLoginPassword(password) } ?: return@launch
        if (result.isSuccess) {
            try {
                rt.authStore.completeLogin()
            } catch (e: Exception) {
                clearUserBoundUiState()
                _login.value = LoginForm(
                    error = "无法保存登录状态，请重新登录",
                ).preserveUnresolvedGuest(_login.value)
                return@launch
            }
            // The owner is synced, compliance set, logged-in state published, messaging started
            // and the form marked successful before the account refresh runs.
            syncPlayHistoryOwner()
            compliance.authenticate(true)
            _loggedIn.value = true
            startDirectMessageTransport()
            refreshSystemMessages()
            _login.value = _login.value.copy(
                busy = false,
                success = true,
                needsInitialPassword = false,
            )
            refreshAccount()
        }
        // Runs only on failure. The success branch above does not clear busy on its early return.
        result.onFailure { failure ->
            _login.value = _login.value.copy(
                busy = false,
                error = failure.connectionFailureMessage("密码设置失败，请重试"),
            )
        }
    }
}

/**
 * onFinished is invoked once: on each early return, or when the launched job completes for any
 * reason.
 */
fun AppViewModel.implRunAuth(
    refreshCaptchaOnFailure: Boolean = false,
    onDeviceMiss: (() -> Unit)? = null,
    onFinished: (() -> Unit)? = null,
    block: suspend (AccountRequestGuard.Request) -> PlatformAuthInfo?,
) {
    val rt = runtime ?: run {
        onFinished?.invoke()
        return
    }
    if (_login.value.busy) {
        onFinished?.invoke()
        return
    }
    val request = loginRequests.begin(rt.authStore, false) ?: run {
        onFinished?.invoke()
        return
    }
    // Previous error and account restriction are cleared so the form shows only this attempt's
    // outcome.
    _login.value = _login.value.copy(busy = true, error = null, accountRestriction = null)

    val job = viewModelScope.launch {
        if (!request.isCurrent()) return@launch
        val result = try {
            Result.success(block(request))
        } catch (cancelled: CarrierLoginCancelled) {
            if (request.isCurrent()) {
                _login.value = _login.value.copy(busy = false, error = null)
            }
            return@launch
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
        // A session issued to a request that is no longer current is revoked and not saved.
        if (!request.isCurrent()) {
            // The session was issued for a request that is no longer wanted.
            result.getOrNull()?.let { rt.api.revokeSession(it) }
            return@launch
        }
        result.onSuccess { auth ->
            if (auth == null) {
                _login.value = _login.value.copy(
                    busy = false,
                )
                onDeviceMiss?.invoke()
                return@onSuccess
            }
            try {
                // If saving or the owner sync throws, the form is reset with an error and
                // unresolved guest data is kept.
                rt.authStore.save(auth, true, true)
                syncPlayHistoryOwner()
            } catch (e: Exception) {
                _login.value = LoginForm(
                    error = "无法保存登录状态，请重试",
                ).preserveUnresolvedGuest(_login.value)
                return@onSuccess
            }
            // A separate guard covers the consent sync that follows the saved login.
            val consentRequest = loginRequests.begin(rt.authStore) ?: return@onSuccess
            consentRequest.read { syncCurrentAppLegalConsent(consentRequest, rt) }
                ?.onSuccess { consent ->
                    _legalConsent.value = LegalConsentUiState(
                        accepted = consent.accepted,
                        missing = consent.missing,
                    )
                    // Accepted consent continues the pending login. Otherwise the form shows the
                    // consent step.
                    if (consent.accepted) {
                        continuePendingLogin()
                    } else {
                        _login.value = _login.value.copy(
                            busy = false,
                            needsLegalConsent = true,
                        )
                    }
                }
                ?.onFailure { error ->
                    _legalConsent.value = LegalConsentUiState(
                        error = error.connectionFailureMessage("协议状态加载失败，请重试"),
                    )
                    // A consent load failure also shows the consent step, with the error in the
                    // consent state.
                    _login.value = _login.value.copy(
                        busy = false,
                        needsLegalConsent = true,
                    )
                }
        }.onFailure { error ->
            _login.value = _login.value.copy(
                busy = false,
                error = error.connectionFailureMessage("登录失败"),
                accountRestriction = (error as? AccountSuspendedFailure)?.restriction,
            )
            // The captcha is reloaded after failure, and the login error is kept.
            if (refreshCaptchaOnFailure) loadCaptcha(clearError = false)
        }
    }
    job.invokeOnCompletion { onFinished?.invoke() }
}

/**
 * Strips spaces and hyphens, then removes one leading +86. For example, "+86 139-1234-5678"
 * becomes "13912345678". Other characters stay in, so phonePattern rejects them.
 */
fun AppViewModel.implNormalizePhone(raw: String): String =
    raw.trim().filterNot { it == ' ' || it == '-' }.let { if (it.startsWith("+86")) it.removePrefix("+86") else it }

/**
 * The local session is cleared and the UI reset first, so the app signs out at once. The remote
 * revocation runs in the background.
 */
fun AppViewModel.implLogout() {
    val rt = runtime ?: return
    compliance.authenticate(false)
    val revocation = rt.api.clearLocalSession()
    clearUserBoundUiState()
    viewModelScope.launch { rt.api.revokeSession(revocation) }
}

/**
 * Resets account-bound UI state. Guards are invalidated and generation counters bumped, so loads
 * started for the previous account can tell they are stale. preserveLogin keeps the login form and
 * its login guards.
 */
fun AppViewModel.implClearUserBoundUiState(preserveLogin: Boolean = false) {
    workPlayer.close()
    syncPlayHistoryOwner()
    securityReadRequests.invalidate()
    securityActionRequests.invalidate()
    securityCaptchaRequests.invalidate()
    profileTextRequests.invalidate()
    preferenceRequests.invalidate()
    legalConsentRequests.invalidate()
    authorAppsGeneration += 1
    communitySubmissionGeneration += 1
    _communitySubmitting.value = false
    profileMediaRequests.invalidate()
    profileRefreshRequests.invalidate()
    _profileMediaStage.value = null
    confirmedCreatorSubmission.value = null
    _accountUiGeneration.value += 1
    accountRefreshRequests.invalidate()
    profileWorksRequests.invalidate()
    _homeWorkOpenTarget.value = null
    listingDetailRequests.clear()
    compliance.authenticate(false)
    _loggedIn.value = false
    _legalConsent.value = LegalConsentUiState()
    _contentReportUiState.value = ContentReportUiState()
    directSessionGeneration += 1
    directTransportJob?.cancel()
    directTransportJob = null
    directRealtimeWakeJob?.cancel()
    directRealtimeWakeJob = null
    directTruthRefreshPending = false
    directReconcileJob?.cancel()
    directReconcileJob = null
    _directRealtimeState.value = DirectMessageRealtimeState.Disabled
    _systemMessages.value = emptyList()
    _systemMessagesLoading.value = false
    _systemMessagesError.value = null
    systemMessageActions.clear()
    _notificationUnreadCount.value = 0
    _receivedLikeCounts.value = ReceivedLikeCounts(0, 0, 0, 0)
    directRecipientGeneration += 1
    directConversationRequestActive = false
    directThreadRequestActive = false
    _directUnreadCount.value = 0
    _directConversations.value = emptyList()
    _directConversationsLoading.value = false
    _directConversationsLoadingMore.value = false
    _directConversationsError.value = null
    _directConversationsHasMore.value = false
    directConversationCursor = null
    _directChatTarget.value = null
    _directDrafts.value = emptyMap()
    // Attachment files are deleted before the map is dropped, because the paths are lost
    // afterwards.
    _directAttachments.value.values.forEach { deleteCommunityMediaFile(it.path) }
    _directAttachments.value = emptyMap()
    resetDirectThread()
    _directBlockBusy.value = false
    _directConversationActionBusy.value = false
    _profile.value = null
    _mySocialProfile.value = null
    _balance.value = AccountBalance.zero
    _usage.value = UsageSummary.zero
    creatorStudioRefreshGeneration += 1
    creatorStudioDetailGeneration += 1
    _creatorStudio.value = CreatorStudioUiState()
    _myLikes.value = emptyList()
    _myContentStatus.value = emptyMap()
    myContentRevisions.clear()
    _myFavorites.value = emptyList()
    _myLikedPosts.value = emptyList()
    _myFavoritePosts.value = emptyList()
    _myActivity.value = emptyList()
    _profileWorks.value = emptyList()
    _profileWorksError.value = null
    _profileWorksLoading.value = false
    profilePostsGeneration += 1
    _profilePosts.value = emptyList()
    _profilePostsError.value = null
    _profilePostsLoading.value = false
    _profilePostsLoadingMore.value = false
    _profilePostsHasMore.value = false
    profilePostsCursor = null
    socialUsersGeneration += 1
    _socialUsers.value = emptyList()
    _socialUsersError.value = null
    _socialUsersLoading.value = false
    _socialUsersLoadingMore.value = false
    _socialUsersHasMore.value = false
    socialUsersCursor = null
    socialUsersKind = ""
    socialUsersOwnerId = ""
    _accountSecurity.value = null
    _accountSecurityError.value = null
    _accountSecurityLoading.value = false
    _accountSecurityActionBusy.value = false
    // Unlike implResetLogin, this also cancels the countdown and starts from a blank form, keeping
    // only unresolved guest data.
    if (!preserveLogin) {
        carrierConfigRequests.invalidate()
        carrierLoginLauncher?.cancel()
        carrierLoginLauncher = null
        smsRequests.invalidate()
        captchaRequests.invalidate()
        countdownJob?.cancel()
        val previous = _login.value
        _login.value = LoginForm().preserveUnresolvedGuest(previous)
    }
    _listingActions.value = emptyMap()
    workMetricUpdates.clear()
    communityMetricUpdates.clear()
    commentLikeUpdates.clear()
    _commentLikesBusy.value = emptySet()
    workReactions.clear()
    workActionRequests.clear()
    workActionReadSerial.clear()
    workActionLoads.clear()
    _authorApps.value = emptyList()
    _authorAppsError.value = null
    _authorAppsLoading.value = false
    _authorProfile.value = null
    _authorFollowMap.value = emptyMap()
    authorFollowBusy.clear()
    authorFollowRevisions.clear()
    authorFollowReads.clear()
    authorFollowLoads.clear()
    closeCommunityPost()
    communityInteractionInFlight.clear()
    communityDeletionInFlight.clear()
    _communityDeletionBusy.value = emptySet()
    _communityPostLikesBusy.value = emptySet()
    _communityPosts.value = emptyList()
    communityFeedGeneration += 1
    _communityLastSubmission.value = null
    _communitySubmissionError.value = null
    // The FOLLOWING feed depends on the signed-in account, so the sort falls back to LATEST and
    // the feed is refreshed.
    if (_communitySort.value == CommunitySort.FOLLOWING) {
        _communitySort.value = CommunitySort.LATEST
        _communityPosts.value = emptyList()
        refreshCommunity()
    }
    _bullets.value = emptyMap()
    _bulletPages.value = emptyMap()
    _bulletOrders.value = emptyMap()
    _bulletsLoading.value = emptySet()
    _bulletErrors.value = emptyMap()
    _myReview.value = null
    _reviewReplies.value = emptyMap()
}

fun AppViewModel.implRefreshAccount() {
    // With design mock data enabled, no network refresh happens.
    if (DesignMockData.enabled) {
        applyDesignMockData()
        return
    }
    val rt = runtime ?: return
    // Offline refreshes are skipped entirely, not queued.
    if (!rt.isOnline()) return
    val request = accountRefreshRequests.begin(rt.authStore) ?: return
    viewModelScope.launch {
        refreshAccountSnapshot(rt, request)
    }
}

/**
 * Guests get a profile-only refresh. Other accounts load content, balance and profile in parallel.
 */
suspend fun AppViewModel.implRefreshAccountSnapshot(
    rt: AppRuntime,
    request: AccountRequestGuard.Request,
) {
    if (!request.isCurrent()) return
    // For guests, content status is cleared and only the profile is fetched. The write uses the
    // same revision and media-stage checks as loadAccountSnapshot.
    if (rt.authStore.isGuest) {
        _myContentStatus.value = emptyMap()
        val mediaEpoch = profileRevision
        val savedSnapshot = request.read { rt.api.fetchProfile() }?.getOrNull()
        if (
            savedSnapshot != null &&
            savedSnapshot.id == request.accountId &&
            mediaEpoch == profileRevision &&
            _profileMediaStage.value == null
        ) {
            _profile.value = savedSnapshot
        }
        return
    }
    // coroutineScope returns only after all seven child loads finish.
    coroutineScope {
        suspend fun <T> content(key: String, target: MutableStateFlow<T>, load: suspend () -> T) =
            readMyContent(rt, key, target, request::isCurrent, load)

        launch {
            content("usage", _usage) {
                rt.api.fetchUsage()
            }
        }
        launch {
            content("favorites", _myFavorites) {
                rt.api.myFavorites()
            }
        }
        launch {
            content("likes", _myLikes) {
                rt.api.myLikes()
            }
        }
        launch {
            content("liked-posts", _myLikedPosts) { rt.api.myLikedPosts() }
        }
        launch {
            content("favorite-posts", _myFavoritePosts) { rt.api.myFavoritePosts() }
        }
        launch {
            request.read { rt.api.fetchBalance() }
                ?.onSuccess { balance -> _balance.value = balance }
        }
        // profileRevision is read when this child starts, so refreshProfile can detect edits made
        // during its fetch.
        launch { refreshProfile(this@implRefreshAccountSnapshot, request, rt, profileRevision) }
    }
}

/**
 * Loads one content list under a per-key revision and writes the result only if nothing newer has
 * started.
 */
suspend fun <T> AppViewModel.implReadMyContent(
    rt: AppRuntime,
    key: String,
    target: MutableStateFlow<T>,
    current: () -> Boolean = { true },
    load: suspend () -> T,
) {
    if (!current()) return
    val accountVersion = rt.authStore.accountVersion
    // For example, the first "likes" load sets revision 1. A second load that starts before the
    // first finishes sets 2, and the first result is then discarded below.
    val revision = (myContentRevisions[key] ?: 0L) + 1
    myContentRevisions[key] = revision
    // The key's status is removed while loading, so neither a result nor an error shows for it.
    if (_myContentStatus.value[key] != null) {
        _myContentStatus.value -= key
    }
    val result = try {
        Result.success(load())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
    result.also {
        // The result is dropped if the request is stale, the account version changed, or a newer
        // load for the same key started.
        if (!current() || accountVersion != rt.authStore.accountVersion ||
            myContentRevisions[key] != revision
        ) return@also
        it.onSuccess { value -> target.value = value }
        // The status entry is null on success and holds a message on failure. On failure the
        // target keeps its previous value.
        _myContentStatus.value += key to
            it.exceptionOrNull()?.let { failure ->
                failure.message ?: "加载失败，请重试"
            }
    }
}
