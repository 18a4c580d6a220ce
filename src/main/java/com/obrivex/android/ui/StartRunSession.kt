/*
 * Requests a run session for the listing id and returns the API's result with no wrapping.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.ComplianceApi
import com.obrivex.android.platform.ComplianceRunSession

internal suspend fun startRunSession(
    api: ComplianceApi,
    listingId: String,
): ComplianceRunSession = api.issueRunSession(listingId)
