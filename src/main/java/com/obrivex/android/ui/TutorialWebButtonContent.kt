/*
 * Shows a button that links to the web tutorial page for the selected chapter.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class TutorialWebButtonContent(private val chapter: MutableState<String>) {
    /**
     * The path is rebuilt from chapter.value on each recomposition.
     */
    @Composable operator fun invoke(scope: LazyItemScope) { PortalWebButton("查看完整网页版教程", "/tutorial?chapter=${chapter.value}") }
}
