/*
 * Effect result whose disposal always calls onMediaFullscreenChanged with false, whatever was
 * reported before.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.DisposableEffectResult

private class MediaFullscreenDisposable(
    private val onMediaFullscreenChanged: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onMediaFullscreenChanged(false)
    }
}
