/*
 * Lays out two card sections, competition and secondary, either side by side or stacked, inside a
 * box whose size constraints are known. Both sections get the same minimum card width derived from
 * the font scale. moreCardsStack chooses between the row and the column from the box's maxWidth
 * and the font scale.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

internal class MoreScreenBoxContent(
    private val hasNewAnnouncement: Boolean,
    private val onAnnouncements: () -> Unit,
    private val onContact: () -> Unit,
    private val hasNewActivity: Boolean,
    private val onActivities: () -> Unit,
) {
    @Composable
    fun BoxWithConstraintsScope.invoke() {
        val density = LocalDensity.current
        val fontScale = density.fontScale
        // Minimum card width grows with the font scale, but never below 80dp.
        val fixedCardMinWidth = maxOf(80.dp, (68f * fontScale).dp)
        val secondarySection = MoreScreenSecondary(
            fixedCardMinWidth = fixedCardMinWidth,
            hasNewAnnouncement = hasNewAnnouncement,
            onAnnouncements = onAnnouncements,
            onContact = onContact,
        )
        val competitionSection = MoreScreenCompetition(
            hasNewActivity = hasNewActivity,
            fixedCardMinWidth = fixedCardMinWidth,
            onActivities = onActivities,
        )
        val shouldStackCards = moreCardsStack(maxWidth, fontScale)

        // When stacked, each section fills the full width, with the competition section first.
        if (shouldStackCards) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                competitionSection(Modifier.fillMaxWidth())
                secondarySection(Modifier.fillMaxWidth())
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Side by side, the row width left after the 8dp gap is split 58 to 42 between
                // competition and secondary.
                competitionSection(Modifier.weight(0.58f))
                secondarySection(Modifier.weight(0.42f))
            }
        }
    }
}
