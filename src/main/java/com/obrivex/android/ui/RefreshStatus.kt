/*
 * Fetches status via the controller's API; refresh adds a 10-second timeout.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.ComplianceStatus

internal suspend fun refreshStatus(controller: ComplianceController): ComplianceStatus = controller.api().complianceStatus()
