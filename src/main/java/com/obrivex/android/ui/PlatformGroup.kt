/*
 * Wraps the platform rows in a titled creator group, passing the select callback through to
 * PlatformGroupContent unchanged.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class PlatformGroup(private val select: (CreatorStudioSection) -> Unit) {
    @Composable
    fun LazyItemScope.Content() {
        CreatorGroup("制作与发布") {
            with(PlatformGroupContent(select)) { Content() }
        }
    }
}
