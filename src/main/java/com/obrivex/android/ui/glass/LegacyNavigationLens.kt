/*
 * Supplies only a platform blur for the navigation glass. rememberNavigationLens picks it below
 * Android 13. Below API 31, where the platform blur is missing, both effects are null. It never
 * provides a highlight and keeps the interface's null interiors.
 */
package com.obrivex.android.ui.glass

import android.graphics.Shader
import android.os.Build
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.asComposeRenderEffect
import android.graphics.RenderEffect as AndroidRenderEffect

internal class LegacyNavigationLens : NavigationLens {
    override fun effect(
        width: Float,
        height: Float,
        radius: Float,
        padding: Float,
        density: Float,
    ): RenderEffect? {
        // Blur radius scales with density, so density 3 gives 12 px each way. CLAMP repeats edge
        // pixels instead of fading the border to transparent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
        return AndroidRenderEffect.createBlurEffect(
            4f * density,
            4f * density,
            Shader.TileMode.CLAMP,
        ).asComposeRenderEffect()
    }

    override fun panelEffect(
        width: Float,
        height: Float,
        radius: Float,
        padding: Float,
        density: Float,
        translucentEdges: Boolean,
    ): RenderEffect? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
        return AndroidRenderEffect.createBlurEffect(
            18f * density,
            18f * density,
            Shader.TileMode.CLAMP,
        ).asComposeRenderEffect()
    }

    override fun highlight(
        width: Float,
        height: Float,
        radius: Float,
    ): Brush? = null
}
