/*
 * Submits identity details as a ComplianceController extension. It first fetches fresh status
 * within 10 seconds, and posts the input only if that status is still UNVERIFIED and matches the
 * agreement version and age policy revision the user confirmed. Each outcome, including errors, is
 * written to mutableState only while accountGeneration still equals the generation captured by the
 * caller.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.ComplianceFailure
import com.obrivex.android.platform.ComplianceIdentityInput
import com.obrivex.android.platform.ComplianceIdentityStatus
import com.obrivex.android.platform.ComplianceStatus

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal suspend fun ComplianceController.submitCompliance(
    generation: Long,
    current: ComplianceUiState,
    input: ComplianceIdentityInput,
) {
    // Kept outside the try so the catch can still show a status fetched before the submit call
    // failed.
    var nextStatus: ComplianceStatus? = null
    try {
        val fresh = withTimeout(10_000) { freshStatusRequest() }
        nextStatus = fresh
        // If the account changed while awaiting, the response belongs to another account and is
        // dropped.
        if (generation != accountGeneration) return
        if (fresh.identityStatus != ComplianceIdentityStatus.UNVERIFIED) {
            mutableState.value = current.copy(
                status = fresh,
                submitting = false,
                error = null,
                verificationRequested = current.verificationRequested && !fresh.verified,
            )
            return
        }
        // Input built against an older agreement or age policy is refused, and the fresh status is
        // shown so the user confirms again.
        if (input.agreementVersion != fresh.agreementVersion ||
            current.status?.agePolicyRevision != fresh.agePolicyRevision
        ) {
            mutableState.value = current.copy(
                status = fresh,
                submitting = false,
                error = "\u5b9e\u540d\u8ba4\u8bc1\u8bf4\u660e\u6216\u5e74\u9f84\u4fdd\u62a4\u89c4\u5219\u5df2\u66f4\u65b0\uff0c\u8bf7\u9605\u8bfb\u5e76\u91cd\u65b0\u786e\u8ba4\u540e\u63d0\u4ea4",
            )
            return
        }
        val confirmed = withTimeout(30_000) { api().submitComplianceIdentity(input) }
        if (generation != accountGeneration) return
        // A fresh state replaces the old one, clearing the submitting flag and any error.
        mutableState.value = ComplianceUiState(
            authenticated = true,
            status = confirmed,
        )
    } catch (e: Exception) {
        // TimeoutCancellationException subclasses CancellationException, so other cancellations
        // are rethrown and timeouts are reported.
        if (e is CancellationException && e !is TimeoutCancellationException) throw e
        if (generation != accountGeneration) return
        // The request flag is kept only when the fresh fetch succeeded before the failure.
        val requested = current.verificationRequested && nextStatus != null
        mutableState.value = current.copy(
            status = nextStatus ?: current.status,
            submitting = false,
            error = when {
                e is TimeoutCancellationException -> "\u5b9e\u540d\u6838\u9a8c\u8bf7\u6c42\u8d85\u65f6\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                e is ComplianceFailure -> e.message
                else -> "\u6682\u65f6\u65e0\u6cd5\u5b8c\u6210\u5b9e\u540d\u6838\u9a8c\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
            },
            verificationRequested = requested,
        )
    }
}
