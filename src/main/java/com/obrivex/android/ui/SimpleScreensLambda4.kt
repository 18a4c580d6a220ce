/*
 * Captures the same fifteen values as SimpleScreensLambda3 but passes them into
 * internalSearchScreen. One instance can repeat that call any number of times with whatever
 * Composer and int each invoke receives.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import com.obrivex.android.platform.AppListing

class SimpleScreensLambda4(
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
     * The captured fields never change, so every call passes identical arguments. Keep their order
     * matched to internalSearchScreen, because onAction, onMenu, onSearch and onRetry are all ()
     * -> Unit and a swap would still compile.
     */
    override operator fun invoke(p1: Composer?, p2: Int) =
        internalSearchScreen(
            this.model, this.modifier, this.onAction,
            this.spacing, this.expanded, this.onMenu,
            this.onSearch, this.onSelect, this.selected,
            this.content, this.onRetry, this.title,
            this.changed, this.changed1, this.defaults, p1, p2)
}
