package com.obrivex.android.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.formatBeijingDateTime
import com.obrivex.android.platform.nowEpochMillis
import com.obrivex.android.platform.parseComplianceInstant

/** One line of the membership card: the label on the left, its value on the right. */
@Composable
internal fun InfoLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
        Text(value, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** A membership time from the server in Beijing time; a value that does not parse is shown as sent. */
internal fun formatMemberDateTime(value: String): String =
    parseComplianceInstant(value)?.let { formatBeijingDateTime(value) } ?: value

/** The whole days left until [expireAt]. */
internal fun memberRemainingLabel(expireAt: String): String {
    val end = parseComplianceInstant(expireAt) ?: return expireAt
    return "${maxOf(0L, (end - nowEpochMillis()) / 86_400_000L)} 天"
}

/** An amount in cents as yuan with two decimals. */
internal fun yuanFromCents(cents: Int): String = "%d.%02d".format(cents / 100, cents % 100)
