package com.obrivex.android.ui.glass

import android.graphics.RuntimeShader
import android.graphics.Shader
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.asComposeRenderEffect
import android.graphics.RenderEffect as AndroidRenderEffect

/**
 * Android 13 and later: the backdrop is blurred, then bent inwards along the rounded edges by a
 * runtime shader, like a lens rim. The layer it draws carries a margin of [padding] around the
 * shape, so the shape starts at (padding, padding).
 */
@RequiresApi(Build.VERSION_CODES.TIRAMISU)
internal class AndroidNavigationLens : NavigationLens {
    override fun effect(width: Float, height: Float, radius: Float, padding: Float, density: Float): RenderEffect? =
        lens(width, height, radius, padding, blur = 4f * density, rim = 12f * density)

    override fun panelEffect(
        width: Float,
        height: Float,
        radius: Float,
        padding: Float,
        density: Float,
        translucentEdges: Boolean,
    ): RenderEffect? = lens(width, height, radius, padding, blur = 18f * density, rim = 24f * density)

    override fun highlight(width: Float, height: Float, radius: Float): Brush? = null

    private fun lens(width: Float, height: Float, radius: Float, padding: Float, blur: Float, rim: Float): RenderEffect {
        val shader = RuntimeShader(RIM_SHADER).apply {
            setFloatUniform("size", width, height)
            setFloatUniform("radius", radius)
            setFloatUniform("padding", padding)
            setFloatUniform("rim", rim)
        }
        return AndroidRenderEffect.createChainEffect(
            AndroidRenderEffect.createRuntimeShaderEffect(shader, "content"),
            AndroidRenderEffect.createBlurEffect(blur, blur, Shader.TileMode.CLAMP),
        ).asComposeRenderEffect()
    }

    private companion object {
        // Signed distance to the rounded rectangle; within [rim] of its edge the sample is pulled
        // towards the centre, most at the edge.
        const val RIM_SHADER = """
            uniform shader content;
            uniform float2 size;
            uniform float radius;
            uniform float padding;
            uniform float rim;
            half4 main(float2 coord) {
                float2 p = coord - padding - size * 0.5;
                float2 q = abs(p) - size * 0.5 + radius;
                float d = length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - radius;
                float edge = clamp(1.0 + d / rim, 0.0, 1.0);
                return content.eval(coord - normalize(p + 0.0001) * edge * edge * rim * 0.5);
            }
        """
    }
}
