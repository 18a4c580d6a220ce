/*
 * Chooses the retry button text from the identity status. PENDING shows the text for checking the
 * verification result. Any other status, or a null status via the safe call, shows the generic
 * requery text.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.obrivex.android.platform.ComplianceIdentityStatus
import com.obrivex.android.platform.ComplianceStatus

private class ComplianceGateRetryLabel(
    private val status: ComplianceStatus?,
) {
    @Composable
    fun RowScope.Content() {
        Text(
            if (status?.identityStatus == ComplianceIdentityStatus.PENDING) "查询核验结果" else "重新查询",
        )
    }
}
