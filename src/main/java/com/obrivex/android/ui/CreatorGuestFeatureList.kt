/*
 * Lists a guest introduction's features as CreatorRow entries that share the section's icon and
 * the login callback, with dividers drawn only between rows.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class CreatorGuestFeatureList(
    private val introduction: GuestIntroduction,
    private val section: CreatorStudioSection,
    private val onLogin: () -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        introduction.features.forEachIndexed { index, feature ->
            if (index > 0) {
                HorizontalDivider(color = Color(0xFFECEEF1))
            }
            CreatorRow(
                feature.first,
                feature.second,
                section.icon,
                onLogin,
            )
        }
    }
}
