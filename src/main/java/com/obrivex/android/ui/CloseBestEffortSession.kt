/*
 * Closes a session; closeBestEffortClosing adds a 3-second timeout and swallows errors.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.ComplianceApi

internal suspend fun closeBestEffortSession(api: ComplianceApi, sessionId: String) {
    api.closeComplianceSession(sessionId)
}
