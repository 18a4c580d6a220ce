/*
 * Renders one lazy-list item of the competition hub. It works out a phase label from the
 * competition entries, or from the activity's own phase at the current time when no entry phase
 * applies. It then shows either a poster or a title row with a tag toggle and an awards button,
 * and it can show an overlay below either one. Both layouts share the same label, overlay flag and
 * callbacks, so the overlay behaves the same way in each.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.platform.CompetitionEntries
import com.obrivex.android.platform.parseComplianceInstant

/**
 * When entries is null, none of the entry-based phase branches match, and the title, label and tag
 * all come from the activity.
 */
@Composable
internal fun LazyItemScope.CompetitionHubItemContent(
    entries: CompetitionEntries?,
    shown: CompetitionPageContent,
    nowDelegate: MutableLongState,
    navigation: CompetitionNavigation,
    baseDensity: Density,
) {
            val competition = entries?.competition; val activity = shown.activity
            // A passed end time marks the call as ended before any other phase is considered.
            val phaseLabel = when {
                entries?.phase == "ended" -> "征集已结束"
                // The end time is compared with nowDelegate. For example, with now at 1000 and
                // endsAt parsing to 1000, the call counts as ended because the test is >=. If
                // endsAt is missing or parses to null, this branch is skipped.
                competition?.endsAt?.let { raw -> parseComplianceInstant(raw) }?.let { parsedEndsAt -> nowDelegate.longValue >= parsedEndsAt } == true -> "征集已结束"
                entries?.phase == "paused" -> "暂停新参赛"
                entries?.phase == "upcoming" -> "尚未开赛"
                entries?.phase == "open" -> "征集中"
                entries?.phase == "unconfigured" -> "赛程待公布"
                else -> activity?.phase(nowDelegate.longValue).orEmpty()
            }
            val displayTag = competition?.tag ?: activity?.displayTag.orEmpty()
            // The flag is keyed by the activity id, so moving to a different activity resets the
            // overlay to hidden.
            var showActivityOverlay by remember(activity?.id) { mutableStateOf(false) }
            val onTag = { showActivityOverlay = !showActivityOverlay }
            // Opening the awards page also clears the edition and sets the awards page back to 0,
            // so it starts from a fresh state.
            val onAwards = { navigation.page = "awards"; navigation.edition = ""; navigation.awardsPage = 0 }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // This one activity id gets the poster layout instead of the title row.
                if (activity?.id == "9965c99b-7733-4d38-acd7-071a35047a72") {
                    CompetitionPoster(phaseLabel, showActivityOverlay, onTag, onAwards)
                } else {
                    Box(Modifier.fillMaxWidth()) {
                        Column {
                            Text(competition?.title ?: activity?.title.orEmpty(), fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp, color = Color(0xFF242028))
                            Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically) {
                                // The weight makes the label take the free width, which pushes
                                // both buttons to the row's end.
                                Text(phaseLabel, modifier = Modifier.weight(1f), fontSize = 13.sp, color = Color(0xFF242028))
                                TextButton(onClick = onTag) {
                                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                        Text("当", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold, color = Color(0xFF242028))
                                        Text(if (showActivityOverlay) "▲" else "▼", color = Color(0xFF242028))
                                    }
                                }
                                TextButton(onClick = onAwards) { Text("→", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium, color = Color(0xFF242028)) }
                            }
                        }
                    }
                }
                if (showActivityOverlay) {
                    // The overlay is laid out with the base density instead of the current one.
                    CompositionLocalProvider(LocalDensity provides baseDensity) {
                        // Dismissing the sheet clears the flag.
                        CompetitionRulesSheet(
                            competition?.policy ?: activity?.policy, displayTag,
                            activity?.competitionWindow()?.let { (start, end) -> "${start.take(10)} 至 ${end.take(10)}" }.orEmpty(),
                        ) { showActivityOverlay = false }
                    }
                }
            }
}
