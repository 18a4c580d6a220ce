/*
 * Runs the carrier (own phone number) login flow and keeps the `_login` state's `carrierAvailable`
 * and `carrierPending` flags up to date. A login either resumes a saved attempt from
 * `runtime.carrierLoginAttempts` by asking the server for its status, or authorizes through the
 * launcher and saves a new attempt before calling the server. That saved record is cleared only
 * once a session has been received or the server reports the attempt failed or not found.
 * Uncertain outcomes keep the record, so the next login call can query it again.
 */
package com.obrivex.android.ui

import androidx.lifecycle.viewModelScope
import com.obrivex.android.platform.CarrierLoginAttempt
import com.obrivex.android.platform.CarrierLoginUncertain
import com.obrivex.android.platform.PlatformAuthInfo
import com.obrivex.android.platform.carrierRequestProof
import com.obrivex.android.runtime.AppRuntime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Refreshes the pending flag first, then reports unavailable unless the launcher is supported,
 * nobody is logged in and the server config says enabled. A null from `read` drops the update, and
 * a failed result counts as unavailable.
 */
fun AppViewModel.implLoadCarrierAvailability(launcher: CarrierLoginLauncher) {
    implLoadCarrierPending()
    val runtime = runtime ?: return
    val request = carrierConfigRequests.begin(runtime.authStore, false) ?: return
    _login.value = _login.value.copy(carrierAvailable = false)
    if (!launcher.supported || runtime.authStore.isLoggedIn()) return
    viewModelScope.launch {
        val result = request.read { runtime.api.carrierLoginConfig(launcher.platform).enabled } ?: return@launch
        _login.value = _login.value.copy(
            carrierAvailable = result.getOrDefault(false),
        )
    }
}

fun AppViewModel.implLoadCarrierPending() {
    val runtime = runtime ?: return
    // If the attempt store cannot be read, the state is treated as pending and shows an error,
    // rather than assuming no earlier attempt exists.
    _login.value = try {
        _login.value.copy(
            carrierPending = runtime.carrierLoginAttempts.pending() != null,
        )
    } catch (_: Exception) {
        _login.value.copy(
            error = "登录记录暂不可用，请稍后重试",
            carrierPending = true,
        )
    }
}

fun AppViewModel.implLoginByCarrier(launcher: CarrierLoginLauncher) {
    val runtime = runtime ?: return
    if (_login.value.busy || runtime.authStore.isLoggedIn()) return
    // A null lease means another carrier operation still holds it, so no second login starts.
    val operationLease = runtime.carrierLoginAttempts.tryBeginOperation()
    if (operationLease == null) {
        _login.value = _login.value.copy(
            error = "上次登录仍在处理中，请稍候查询结果",
        )
        return
    }
    carrierLoginLauncher = launcher
    // The lease is handed to `runAuth` as `onFinished`, and the block's return value is the
    // session.
    runAuth(onFinished = operationLease) { request ->
        try {
            val pending = runtime.carrierLoginAttempts.pending()
            if (pending != null) {
                val status = runtime.api.carrierLoginStatus(pending)
                // `FAILED` and `NOT_FOUND` clear the record and fail. Any other non-success state
                // throws `CarrierLoginUncertain` and keeps the record for a later query.
                if (status.state != "SUCCEEDED") {
                    request.requireCurrent()
                    if (status.state in setOf("FAILED", "NOT_FOUND")) {
                        runtime.carrierLoginAttempts.clear(pending)
                        _login.value = _login.value.copy(
                            carrierPending = false,
                        )
                        error("上次登录未完成，可重新授权或选择其他登录方式")
                    }
                    throw CarrierLoginUncertain()
                }
                // A succeeded attempt that cannot be resumed has its session revoked and its
                // record cleared, instead of logging in.
                if (!pending.canResumeLogin) {
                    runtime.api.revokeSession(status.session)
                    runtime.carrierLoginAttempts.clear(pending)
                    request.requireCurrent()
                    _login.value = _login.value.copy(
                        carrierPending = false,
                    )
                    error("上次登录已结束，请重新选择登录方式")
                }
                runtime.clearReceived(pending, status.session)
                if (request.isCurrent()) {
                    _login.value = _login.value.copy(carrierPending = false)
                }
                return@runAuth status.session
            }
            if (!launcher.supported) {
                error("当前安装包未开通本机号码登录，请选择其他登录方式")
            }
            val profile = runtime.api.carrierLoginConfig(launcher.platform)
            request.requireCurrent()
            if (!profile.enabled) {
                error("本机号码登录暂不可用，请选择其他登录方式")
            }
            val token = launcher.authorize(profile)
            request.requireCurrent()
            // `requestId` is the first 32 characters of one `carrierRequestProof()` call, and
            // `requestProof` comes from a separate call.
            val attempt = CarrierLoginAttempt(
                requestId = carrierRequestProof().take(32),
                requestProof = carrierRequestProof(),
                platform = launcher.platform,
            )
            // The attempt is saved before the network call, so a lost response still leaves a
            // pending record to query.
            runtime.carrierLoginAttempts.save(attempt)
            _login.value = _login.value.copy(
                carrierPending = true,
            )
            // Cancellation is rethrown unchanged. Any other failure becomes uncertain because the
            // server may already have created the session.
            val session = try {
                runtime.api.loginByCarrier(
                    attempt = attempt,
                    token = token,
                )
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                throw CarrierLoginUncertain()
            }
            runtime.clearReceived(attempt, session)
            if (request.isCurrent()) {
                _login.value = _login.value.copy(carrierPending = false)
            }
            session
        } finally {
            // The launcher field is reset only if it still points to this call's launcher, since a
            // later call may have replaced it.
            if (carrierLoginLauncher === launcher) {
                carrierLoginLauncher = null
            }
        }
    }
}

// Drops the saved attempt; if that fails, the received session is revoked before reporting the error.
private suspend fun AppRuntime.clearReceived(
    attempt: CarrierLoginAttempt,
    session: PlatformAuthInfo?,
) {
    try {
        carrierLoginAttempts.clear(attempt)
    } catch (_: Exception) {
        api.revokeSession(session)
        error("无法清理上次登录记录，请稍后查询结果")
    }
}

/**
 * Turns a request that is no longer current into a `CancellationException`, so stale results never
 * update the state.
 */
private fun AccountRequestGuard.Request.requireCurrent() {
    if (!isCurrent()) {
        throw CancellationException("Login was canceled")
    }
}
