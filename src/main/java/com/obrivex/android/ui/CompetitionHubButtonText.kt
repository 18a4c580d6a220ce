/*
 * Builds a bold button label from the shown activity's phase at the time held in nowDelegate. With
 * no activity, the label is empty.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.text.font.FontWeight

internal class CompetitionHubButtonText(
    private val shown: CompetitionPageContent,
    private val nowDelegate: MutableLongState,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
            // Reading the shared clock state here makes the label recompose and re-evaluate the
            // phase whenever that time changes.
            val nowValue = nowDelegate.longValue
            // While entries are being collected the button invites the viewer to create one
            val text = when {
                shown.activity?.phase(nowValue) == "征集中" -> "去创作"
                else -> shown.activity?.phase(nowValue) ?: ""
            }
            val fontWeight = FontWeight.Bold
            Text(
                text = text,
                fontWeight = fontWeight,
            )
    }
}
