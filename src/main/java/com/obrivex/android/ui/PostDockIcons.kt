/*
 * Builds the post dock's vector icons from path strings, each once, when the object first
 * initializes. The like and favorite icons share one path per pair, and the filled variants differ
 * only by a black fill.
 */
package com.obrivex.android.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

internal object PostDockIcons {
    private const val likePath = "M7 10v11H4a1 1 0 0 1-1-1v-9a1 1 0 0 1 1-1h3l4-7a2 2 0 0 1 3 2l-1 5h6a2 2 0 0 1 2 2.5l-2 7A2 2 0 0 1 17 21H7"
    private const val favoritePath = "M12 3l2.8 5.7 6.3.9-4.55 4.45 1.07 6.28L12 17.37l-5.62 2.96 1.07-6.28L2.9 9.6l6.3-.9Z"

    /**
     * Each icon is built eagerly with the object, so a path that fails to parse fails the object's
     * first access.
     */
    val Like = icon("PostLike", likePath)
    val LikeFilled = icon("PostLikeFilled", likePath, filled = true)
    val Favorite = icon("PostFavorite", favoritePath)
    val FavoriteFilled = icon("PostFavoriteFilled", favoritePath, filled = true)
    val Comment = icon("PostComment", "M21 15a3 3 0 0 1-3 3H9l-6 3V6a3 3 0 0 1 3-3h12a3 3 0 0 1 3 3Z")

    /**
     * The 24 by 24 viewport matches the 24 dp size, so one path unit is one dp. Filled icons keep
     * the black 1.8 round-capped stroke under the fill.
     */
    private fun icon(name: String, path: String, filled: Boolean = false): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).addPath(
            pathData = PathParser().parsePathString(path).toNodes(),
            fill = if (filled) SolidColor(Color.Black) else null,
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.8f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ).build()
}
