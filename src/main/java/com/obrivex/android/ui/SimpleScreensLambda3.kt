/*
 * Holds fifteen values and passes them on to internalAppStore each time the object is invoked. The
 * constructor captures the values. Every invoke forwards them unchanged and in the same order,
 * followed by the Composer and int it receives.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import com.obrivex.android.platform.AppListing

class SimpleScreensLambda3(
    private val model: AppViewModel,
    private val modifier: Modifier,
    private val onAction: () -> Unit,
    private val spacing: Float,
    private val expanded: Boolean,
    private val onMenu: () -> Unit,
    private val onSearch: () -> Unit,
    private val onSelect: (AppListing) -> Unit,
    private val selected: Boolean,
    private val content: @Composable () -> Unit,
    private val onRetry: () -> Unit,
    private val title: String,
    private val changed: Int,
    private val changed1: Int,
    private val defaults: Int,
) : Function2<Composer?, Int, Unit> {

    /**
     * Returns whatever internalAppStore returns. The argument order must match that function's
     * parameter list exactly, because several arguments share a type and a swap would still
     * compile.
     */
    override operator fun invoke(p1: Composer?, p2: Int) =
        internalAppStore(
            this.model, this.modifier, this.onAction,
            this.spacing, this.expanded, this.onMenu,
            this.onSearch, this.onSelect, this.selected,
            this.content, this.onRetry, this.title,
            this.changed, this.changed1, this.defaults, p1, p2)
}
