/*
 * Wraps the run rows in a titled creator group, handing the same select callback to
 * RunGroupContent.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class RunGroup(private val select: (CreatorStudioSection) -> Unit) {
    @Composable
    fun LazyItemScope.Content() {
        CreatorGroup("运行与运营") {
            with(RunGroupContent(select)) { Content() }
        }
    }
}
