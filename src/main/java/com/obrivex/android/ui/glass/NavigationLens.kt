/*
 * Contract for the navigation glass effects: each call gets the shape's width, height, corner
 * radius, padding and density and returns a Compose RenderEffect or brush, with null meaning none.
 * Implementers must supply only effect and highlight. Both interiors default to null, and
 * panelEffect falls back to effect without passing translucentEdges.
 */
package com.obrivex.android.ui.glass

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.RenderEffect

interface NavigationLens {
    fun effect(
        width: Float,
        height: Float,
        radius: Float,
        padding: Float,
        density: Float,
    ): RenderEffect?

    fun interior(
        width: Float,
        height: Float,
        radius: Float,
        padding: Float,
        density: Float,
    ): RenderEffect? = null

    fun panelEffect(
        width: Float,
        height: Float,
        radius: Float,
        padding: Float,
        density: Float,
        translucentEdges: Boolean = false,
    ): RenderEffect? = effect(width, height, radius, padding, density)

    fun panelInterior(
        width: Float,
        height: Float,
        radius: Float,
        padding: Float,
        density: Float,
    ): RenderEffect? = null

    fun highlight(
        width: Float,
        height: Float,
        radius: Float,
    ): Brush?
}
