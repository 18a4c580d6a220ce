package com.obrivex.android.ui

import com.obrivex.android.platform.ComplianceFailure

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal suspend fun ComplianceController.refresh(generation: Long) {
    try {
        // After 10,000 ms this throws TimeoutCancellationException, which is turned into a failure
        // message below.
        val status = withTimeout(10_000) { refreshStatus(controller = this@refresh) }
        // The account generation changed while waiting, so this stale result is dropped.
        if (generation != accountGeneration) return
        // verificationRequested stays true only when verification was requested and the status is still
        // unverified.
        mutableState.value = state.value.copy(
            status = status,
            checking = false,
            error = null,
            verificationRequested = state.value.verificationRequested && !status.verified,
        )
    } catch (error: Exception) {
        // Coroutine cancellation must remain structured; timeouts and other failures become UI state.
        if (error is CancellationException && error !is TimeoutCancellationException) throw error
        if (generation != accountGeneration) return
        mutableState.value = state.value.copy(
            checking = false,
            error = (error as? ComplianceFailure)?.message ?: "无法核验实名与健康游戏状态，请检查网络后重试",
            verificationRequested = false,
        )
    }
}
