package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class CertificationGroup(private val select: (CreatorStudioSection) -> Unit) {
    @Composable
    fun LazyItemScope.Content() {
        // Untitled group: the title is left at its default
        CreatorGroup {
            // Wired the same way as the titled groups, and only the missing title differs.
            with(CertificationGroupContent(select)) { Content() }
        }
    }
}
