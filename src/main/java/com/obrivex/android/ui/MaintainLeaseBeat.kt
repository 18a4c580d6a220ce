/*
 * Sends one heartbeat for an existing session id, returning the API's reply unchanged.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.ComplianceApi
import com.obrivex.android.platform.ComplianceHeartbeat

internal suspend fun maintainLeaseBeat(api: ComplianceApi, sessionId: String): ComplianceHeartbeat =
    api.heartbeatComplianceSession(sessionId)
