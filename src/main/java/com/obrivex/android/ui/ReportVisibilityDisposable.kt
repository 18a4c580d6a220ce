/*
 * Disposal handle for a Compose DisposableEffect: on dispose it reports settings hidden and the
 * main page visible, using the latest callbacks from State.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class ReportVisibilityDisposable(
    private val reportSettingsVisible: State<(Boolean) -> Unit>,
    private val reportMainPageVisible: State<(Boolean) -> Unit>
) : DisposableEffectResult {
    override fun dispose() {
        reportSettingsVisible.value(false)
        reportMainPageVisible.value(true)
    }
}
