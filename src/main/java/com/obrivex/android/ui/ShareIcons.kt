/*
 * Builds two 24 by 24 share icons from one path string: an outline and a filled version, both
 * created when the object is first used.
 */
package com.obrivex.android.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

object ShareIcons {
    private const val arrow = "M14 3.5Q14 2.7 14.7 3.3L21.2 9.2Q22 10 21.2 10.8L14.7 16.7Q14 17.3 14 16.5V12.7C8.6 12.7 5.1 15.1 2.7 20.5C2.3 13.2 5.5 7.2 14 7.2Z"
    /**
     * The outline has no fill and a black stroke 1.8 units wide.
     */
    val Outline: ImageVector = vector(false)
    val Filled: ImageVector = vector(true)

    /**
     * Parses the path string into nodes and adds them as a single path with round caps and joins;
     * the filled version adds a black fill and a 1-unit stroke.
     */
    private fun vector(filled: Boolean): ImageVector = ImageVector.Builder(
        if (filled) "CurvedShareFilled" else "CurvedShareOutline", 24.dp, 24.dp, 24f, 24f
    ).addPath(
        pathData = PathParser().parsePathString(arrow).toNodes(),
        fill = if (filled) SolidColor(Color.Black) else null,
        stroke = SolidColor(Color.Black), strokeLineWidth = if (filled) 1f else 1.8f,
        strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round
    ).build()
}
