package com.obrivex.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.obrivex.android.core.JsonValue

private class PortalDisclosureContent(private val row: JsonValue) {
    /**
     * Shows the row's content, then its createdAt value formatted by portalTime as a hint.
     */
    @Composable
    fun ColumnScope.PortalDisclosure() {
        Text(text(row, "content"), fontSize = 14.sp)
        PortalHint(portalTime(text(row, "createdAt")))
    }
}
