/*
 * Sends a heartbeat for an issued run session using its playSessionId; it is the same API call as
 * maintainLeaseBeat, keyed differently.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.ComplianceApi
import com.obrivex.android.platform.ComplianceHeartbeat
import com.obrivex.android.platform.ComplianceRunSession

internal suspend fun startBeat(
    api: ComplianceApi,
    issued: ComplianceRunSession,
): ComplianceHeartbeat = api.heartbeatComplianceSession(issued.playSessionId)
