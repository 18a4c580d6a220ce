/*
 * Reads compliance status through the controller's API, the same call refreshStatus makes.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.ComplianceStatus

internal suspend fun submitFresh(controller: ComplianceController): ComplianceStatus = controller.api().complianceStatus()
