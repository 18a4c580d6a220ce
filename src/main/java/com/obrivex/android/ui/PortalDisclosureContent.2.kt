package com.obrivex.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.obrivex.android.core.JsonValue

private class PortalDisclosureContent(private val concept: JsonValue) : @Composable (ColumnScope.() -> Unit) {
    @Composable
    override fun invoke(scope: ColumnScope) = with(scope) {
        // Meanings come first, then question and answer, then each detail's title and text; this
        // is the on-screen order.
        concept.get("meanings").rows().forEach { meaning -> PortalHint(meaning.text("text")) }
        Text(concept.text("question"))
        PortalHint(concept.text("answer"))
        concept.get("details").rows().forEach { detail ->
            Text(detail.text("title"))
            PortalHint(detail.text("text"))
        }
    }
}
