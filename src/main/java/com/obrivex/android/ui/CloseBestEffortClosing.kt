package com.obrivex.android.ui

import com.obrivex.android.platform.ComplianceApi

import kotlinx.coroutines.withTimeout

internal suspend fun closeBestEffortClosing(api: ComplianceApi, sessionId: String) {
    try {
        // Caps the close at 3,000 ms so a hung call cannot stall the caller.
        withTimeout(3_000) { closeBestEffortSession(api, sessionId) }
    } catch (e: Exception) {
        // Best effort: a failed or timed-out close is ignored.
    }
}
