/*
 * Lays out the competition hub's two equally weighted action buttons side by side. The outlined
 * button resets the entries list's paging and search query, then switches the navigation to the
 * "entries" page. The filled button calls onPublish. Its enabled state and its label both come
 * from the activity's phase evaluated at now.longValue, so reading that state makes both recompose
 * when the clock value changes.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun CompetitionHubActionRow(
    navigation: CompetitionNavigation,
    content: CompetitionPageContent,
    onPublish: () -> Unit,
    now: MutableLongState,
) = Row(
    Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.Top,
) {
    // The lambda is remembered per navigation instance, so the button keeps a stable callback.
    // Resetting the page index and query before switching pages makes the entries page open at its
    // first page, unfiltered.
    val onEntries = remember(navigation) {
        {
            navigation.entriesPage = 0
            navigation.entryQuery = ""
            navigation.page = "entries"
        }
    }
    OutlinedButton(
        onEntries,
        Modifier.weight(1f).heightIn(min = 48.dp),
        shape = AppCorners.control,
    ) { Text("反馈作品", maxLines = 1) }
    val editions = content.activity
    // Publishing is only possible while the activity is collecting entries.
    val collecting = editions?.phase(now.longValue) == "征集中"
    // When content.activity is null, no phase is computed and collecting is false, so the button
    // stays disabled while the competition loads.
    Button(
        onPublish,
        Modifier.weight(1f).heightIn(min = 48.dp),
        enabled = collecting,
        shape = AppCorners.control,
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF57828), contentColor = Color(0xFF292218)),
    ) { CompetitionHubPublishLabel(content, now) }
}

@Composable
private fun RowScope.CompetitionHubPublishLabel(
    content: CompetitionPageContent,
    now: MutableLongState,
) {
    val editions = content.activity
    // orEmpty turns a missing phase into an empty string so the when below can compare plain
    // strings; the null activity is matched first anyway.
    val phase = editions?.phase(now.longValue).orEmpty()
    // Any phase other than the two listed, including "征集中", falls through to the year label: year
    // 2024 gives "2024 参赛".
    val text = when {
        editions == null -> "正在读取大赛"
        phase == "即将开始" -> "未开始"
        phase == "评选中" -> "正在评选"
        else -> "${editions.year} 参赛"
    }
    Text("✨", maxLines = 1)
    Spacer(Modifier.width(6.dp))
    // The weight gives the label whatever width is left after the icon and spacer, and a long
    // label ends in an ellipsis instead of wrapping.
    Text(
        text,
        modifier = Modifier.weight(1f),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
