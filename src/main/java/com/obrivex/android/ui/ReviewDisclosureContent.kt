/*
 * Renders a review result as text: the result message, or a status-updated notice when that
 * message is blank, then one smaller line per machine finding.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.obrivex.android.core.JsonValue

internal class ReviewDisclosureContent(val review: JsonValue) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(portalDisclosure: ColumnScope) {
        Text(text(review, "resultMessage").ifBlank { "审核状态已更新" }, fontSize = 13.sp)
        rows(review["machineFindings"]).forEach {
            // A finding with no string value still renders, as an empty line, rather than being
            // skipped.
            val text = it.stringValue.orEmpty()
            Text(text, fontSize = 12.sp)
        }
    }
}
