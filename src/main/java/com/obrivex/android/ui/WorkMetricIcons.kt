/*
 * Builds a fixed set of 24-by-24 line icons from SVG path strings through one private helper,
 * which strokes each path in black at width 1.8 with round caps and joins. The icons are built
 * once, when the object is first used.
 */
package com.obrivex.android.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

object WorkMetricIcons {
    /**
     * The viewport matches the default size, so path coordinates map one unit per dp. With filled
     * false the path gets no fill, so closed shapes stay hollow and only their stroke shows.
     */
    private fun outline(
        name: String,
        data: String,
        filled: Boolean = false
    ): ImageVector = ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).addPath(
        pathData = PathParser().parsePathString(data).toNodes(),
        fill = if (filled) SolidColor(Color.Black) else null,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 1.8f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round
    ).build()

    val color = Color(0xFF7D8795)
    val Play = outline("WorkPlay", "M7 4l14 8-14 8Z")
    val Download = outline("WorkDownload", "M12 3v12m-5-5 5 5 5-5 M3 16v4a1 1 0 0 0 1 1h16a1 1 0 0 0 1-1v-4")
    val Eye = outline("DiscoveryEye", "M2 12C4.5 7 8 5 12 5s7.5 2 10 7c-2.5 5-6 7-10 7S4.5 17 2 12Z M15 12a3 3 0 1 1-6 0 3 3 0 0 1 6 0")
    val Gold = outline("WorkGold", "M7 10v12H3V10Z M7 10l5-8c3 0 3 2 2 7h5a2 2 0 0 1 2 2l-2 9a2 2 0 0 1-2 2H7")
    val Heart = outline("DiscoveryHeart", "M20.8 4.6a5.5 5.5 0 0 0-7.8 0L12 5.7l-1.1-1.1a5.5 5.5 0 0 0-7.8 7.8L12 21l8.8-8.6a5.5 5.5 0 0 0 0-7.8Z")
    /**
     * The outline and filled stars share this path, so both draw the identical shape.
     */
    private const val starPath = "m12 3 2.8 5.7 6.3.9-4.6 4.5 1.1 6.3-5.6-3-5.6 3 1.1-6.3L3 9.6l6.2-.9L12 3Z"
    val Star = outline("DiscoveryStar", starPath)
    /**
     * This uses the same path as Star, but fills it black as well as stroking it.
     */
    val StarFilled = outline("WorkFavoriteSelected", starPath, filled = true)
    val Comment = outline("DiscoveryComment", "M5 3h14a2 2 0 0 1 2 2v16l-5-4H5a2 2 0 0 1-2-2V5a2 2 0 0 1 2-2Z")
}
