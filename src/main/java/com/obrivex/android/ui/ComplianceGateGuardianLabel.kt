/*
 * Draws the label of the guardian toggle. It only reads guardianExpanded, which the caller owns
 * and flips. When collapsed, it shows rules.guardianConsentBelowAge as the age below which a
 * guardian assists. Note that this is a different rule from guardianMinimumAge. When expanded, it
 * offers to collapse the section.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.ComplianceAgeRules

private class ComplianceGateGuardianLabel(
    private val rules: ComplianceAgeRules,
    private val guardianExpanded: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        Text(
            if (guardianExpanded.value) {
                "收起监护人信息"
            } else {
                "未满${rules.guardianConsentBelowAge}周岁？由监护人协助"
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
    }
}
