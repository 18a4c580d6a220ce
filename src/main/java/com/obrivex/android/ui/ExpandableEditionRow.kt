/*
 * Draws a tappable header row for choosing an award edition: a small caption with the selected
 * edition's result date, a bold title, and an arrow that follows the expanded flag. The caller
 * owns that MutableState, and a tap flips it, so whoever holds the state can show or hide the
 * options.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.AwardEdition

@Composable
internal fun ExpandableEditionRow(
    options: List<AwardEdition>,
    expanded: MutableState<Boolean>,
    selected: AwardEdition?,
) {
    // Clicks are disabled when there are no options, so the flag cannot be toggled with nothing to
    // choose.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = options.isNotEmpty()) { expanded.value = !expanded.value }
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Blank parts are dropped before joining, so a null or blank resultDate leaves just
            // the label with no dangling separator.
            Text(
                text = listOf("公示期次", selected?.resultDate.orEmpty())
                    .filter { it.isNotBlank() }
                    .joinToString("  ·  "),
                color = Color(0xFF626770),
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
            // Without a selection, the placeholder depends on whether any options exist.
            Text(
                text = selected?.let(AwardEdition::pickerTitle) ?: if (options.isEmpty()) "暂无已公示期次" else "选择公示期次",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 20.sp,
            )
        }
        // The icon and its content description both read the same flag, so they always agree.
        Icon(
            imageVector = if (expanded.value) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
            contentDescription = if (expanded.value) "收起期次" else "展开期次",
        )
    }
}
