/*
 * Draws a rounded highlight behind the selected item of a row of items, plus optional per-item
 * base fills and outlines. `container` stores the container's layout coordinates in the shared
 * `geometry`, and each `item` modifier then records its bounds relative to that container, so the
 * container must be placed before items can record anything. `foreground` clips each item's top
 * layer to the highlight's current shape.
 */
package com.obrivex.android.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

internal class CategorySelectionIndicator(
    val geometry: CategorySelectionGeometry,
    private val selectedIndex: Int,
    private val animatedPosition: IntOffset?,
    private val animatedSize: IntSize?,
    val color: Color,
    private val radius: Dp,
    private val bases: (Int) -> Pair<Color, Color>?,
) {
    /**
     * Uses the animated rectangle only when both position and size are set; otherwise uses the
     * selected item's recorded bounds, which stay null until that item has been positioned.
     */
    private val currentBounds: IntRect?
        get() = if (animatedPosition != null && animatedSize != null) IntRect(animatedPosition,animatedSize) else geometry.items[selectedIndex]
    fun container():Modifier = Modifier
        .onPlaced { geometry.coordinates = it; geometry.width = it.size.width }
        .drawBehind{
            val radiusPx = radius.toPx()
            geometry.items.forEach { (i,bounds) ->
                bases(i)
                    ?.let { (fill,stroke) ->
                        val topLeft = Offset(bounds.left.toFloat(),bounds.top.toFloat())
                        val size = Size(bounds.width.toFloat(),bounds.height.toFloat())
                        drawRoundRect(fill,topLeft,size,CornerRadius(radiusPx))
                        // The stroke is centred on its path, so it is inset by half its width to
                        // stay inside the item. For example, a 2px stroke on a 100x40 box is drawn
                        // at (1,1), sized 98x38, with the corner radius reduced by 1.
                        val strokeWidth = 1.dp.toPx()
                        val inset = strokeWidth / 2f
                        drawRoundRect(stroke,topLeft + Offset(inset,inset),
                            Size((size.width-strokeWidth).coerceAtLeast(0f), (size.height-strokeWidth).coerceAtLeast(0f)),
                            CornerRadius((radiusPx-inset).coerceAtLeast(0f)),
                            style = Stroke(strokeWidth)
                        )
                    }
            }
            // The highlight is drawn after all bases, so it covers them where they overlap.
            currentBounds
                ?.let {
                    drawRoundRect(
                        color,
                        Offset(it.left.toFloat(),it.top.toFloat()),
                        Size(it.width.toFloat(),it.height.toFloat()),
                        CornerRadius(radiusPx)
                    )
                }
        }
    fun item(index:Int):Modifier = Modifier.onGloballyPositioned {
        // Skips recording while the container is unknown or detached, because positions could not
        // be converted.
        val coordinates = geometry.coordinates?.takeIf(LayoutCoordinates::isAttached) ?: return@onGloballyPositioned
        // Converts the item's origin into container space, then rounds it to whole pixels.
        val position = coordinates.localPositionOf(it,Offset.Zero)
        geometry.items[index] = IntRect(IntOffset(
            position.x.roundToInt(),
            position.y.roundToInt()
        ),it.size)
    }
    /**
     * Removes this layer's semantics from the accessibility tree.
     */
    fun foreground(index:Int):Modifier = Modifier.clearAndSetSemantics {}.drawWithContent {
        val itemBounds = geometry.items[index]
        val indicatorBounds = currentBounds
        if (itemBounds != null && indicatorBounds != null) {
            // Moves the highlight rectangle into the item's local space. For example, a highlight
            // at left 120 over an item at left 100 starts clipping at x = 20.
            val path = Path().apply{
                addRoundRect(RoundRect(Rect(
                    (indicatorBounds.left-itemBounds.left).toFloat(),
                    (indicatorBounds.top-itemBounds.top).toFloat(),
                    (indicatorBounds.right-itemBounds.left).toFloat(),
                    (indicatorBounds.bottom-itemBounds.top).toFloat(),
                ),CornerRadius(radius.toPx())))
            }
            // Content shows only where the highlight overlaps this item. If either bounds is
            // unknown, only the selected item draws, unclipped.
            clipPath(path,ClipOp.Intersect) { this@drawWithContent.drawContent() }
        } else if (index == selectedIndex) drawContent()
    }
}
