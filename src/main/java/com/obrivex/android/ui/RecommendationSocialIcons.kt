/*
 * Builds the recommendation social icons as 24-unit vector images: a thumb for gold and dirt, a
 * star for favourite and a speech bubble for comment. Each icon goes through icon(), which always
 * strokes its path and fills it only for the selected variants. The dirt variants reuse the thumb
 * turned upside down.
 */
package com.obrivex.android.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

object RecommendationSocialIcons {
    private const val star = "M12 3Q12.4 3 12.7 3.7L15.1 8.5L20.4 9.3Q21.4 9.5 20.7 10.3L16.8 14.1L17.7 19.5Q17.9 20.5 17 20L12 17.4L7 20Q6.1 20.5 6.3 19.5L7.2 14.1L3.3 10.3Q2.6 9.5 3.6 9.3L8.9 8.5L11.3 3.7Q11.6 3 12 3Z"
    private const val thumb = "M4.5 10.5H6.3C7 10.5 7.5 10.2 8 9.7C9.7 8 10.7 5.9 11.3 3.8C11.5 3.1 11.9 2.7 12.5 2.7C13.8 2.7 14.5 3.8 14.5 5.2C14.5 6.1 14.3 7.1 14.1 8.1C14 8.5 14.2 8.8 14.6 8.8H18.4C20 8.8 20.9 9.9 20.6 11.4L19.2 18.4C18.9 20 18 20.8 16.4 20.8H4.5C3.4 20.8 2.8 20.2 2.8 19.1V12.2C2.8 11.1 3.4 10.5 4.5 10.5Z"

    val gold = icon("RoundedGold", thumb)
    val goldSelected = icon("RoundedGoldSelected", thumb, filled = true)
    val dirt = icon("RoundedDirt", thumb, rotated = true)
    val dirtSelected = icon("RoundedDirtSelected", thumb, rotated = true, filled = true)
    val favorite = icon("RoundedFavorite", star)
    val favoriteSelected = icon("RoundedFavoriteSelected", star, filled = true)
    /** The gold and dirt counts' icons, as the work metrics name them. */
    @get:JvmName("getGoldMetric") val Gold: ImageVector get() = gold
    /**
     * Without these JvmName values, the getters of Gold and Dirt would clash on the JVM with those
     * of gold and dirt, because both pairs would compile to getGold and getDirt.
     */
    @get:JvmName("getDirtMetric") val Dirt: ImageVector get() = dirt
    val comment = icon(
        "RoundedComment",
        "M7 4H17C19.21 4 21 5.79 21 8V14C21 16.21 19.21 18 17 18H9L3 21V8C3 5.79 4.79 4 7 4Z",
    )

    private fun icon(
        name: String,
        data: String,
        filled: Boolean = false,
        rotated: Boolean = false,
    ): ImageVector {
        // Width, height and viewport are all 24, so path coordinates map one to one onto dp.
        val builder = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        // The group opens before addPath, so the path falls inside it and turns 180 degrees about
        // the centre (12, 12). clearGroup then closes the group before build.
        if (rotated) builder.addGroup(rotate = 180f, pivotX = 12f, pivotY = 12f)
        builder.addPath(
            pathData = PathParser().parsePathString(data).toNodes(),
            fill = if (filled) SolidColor(Color.Black) else null,
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.8f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )
        if (rotated) builder.clearGroup()
        return builder.build()
    }
}
