/*
 * Fetches current compliance status straight from the API, without timeout or error handling.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.ComplianceApi
import com.obrivex.android.platform.ComplianceStatus

internal suspend fun recheckRejectedIdentityFresh(api: ComplianceApi): ComplianceStatus = api.complianceStatus()
