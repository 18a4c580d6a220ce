/*
 * Keeps the fourteen values that internalSecuritySwitch takes, among them a view model, a Long id
 * and click, long-click, change and dismiss callbacks. It passes them through unchanged whenever
 * invoke is called with a Composer and int.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class SimpleScreensLambda71(
    private val model: AppViewModel,
    private val modifier: Modifier,
    private val spacing: Float,
    private val enabled: Boolean,
    private val selected: Boolean,
    private val onClick: () -> Unit,
    private val onLongClick: () -> Unit,
    private val onChange: (Boolean) -> Unit,
    private val id: Long,
    private val active: Boolean,
    private val onDismiss: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val defaults: Int,
) : Function2<Composer?, Int, Unit> {

    /**
     * Nothing is recomputed here; a second invoke repeats the first call's arguments exactly,
     * except for the two supplied by the caller.
     */
    override operator fun invoke(p1: Composer?, p2: Int) =
        internalSecuritySwitch(
            this.model, this.modifier, this.spacing,
            this.enabled, this.selected, this.onClick,
            this.onLongClick, this.onChange, this.id,
            this.active, this.onDismiss, this.changed,
            this.changed1, this.defaults, p1, p2)
}
