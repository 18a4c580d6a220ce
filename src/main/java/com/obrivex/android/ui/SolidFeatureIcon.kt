/*
 * Draws a square feature icon for a LineFeatureArtwork value, using one of five vector images
 * built here, Icons.Filled.VerifiedUser, or, for any unmatched value, LineFeatureIcon.
 * SolidFeatureIcon remembers each built vector, picks one with a when on the artwork, and renders
 * it centred in a Box of the requested size. The four multicolour vectors are drawn untinted,
 * while the work vector and VerifiedUser are tinted with conceptOrange. Each builder stacks its
 * paths in order, so later white paths paint over earlier orange ones.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun SolidFeatureIcon(
    artwork: LineFeatureArtwork,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // Each remember runs once per call site and keeps its vector across recompositions; all five
    // are built on first composition whatever artwork is passed.
    val solidWork = remember { solidWorkVector() }
    val friendlyPencil = remember { friendlyPencilVector() }
    val friendlyTrophy = remember { friendlyTrophyVector() }
    val friendlyMegaphone = remember { friendlyMegaphoneVector() }
    val friendlyContact = remember { solidContactVector() }
    val imageVector = when (artwork) {
        LineFeatureArtwork.Creator -> friendlyPencil
        LineFeatureArtwork.Competition -> friendlyTrophy
        LineFeatureArtwork.Announcement -> friendlyMegaphone
        LineFeatureArtwork.Contact -> friendlyContact
        LineFeatureArtwork.System -> Icons.Filled.VerifiedUser
        LineFeatureArtwork.Work -> solidWork
        else -> null
    }

    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        // The friendly vectors carry their own colours, so they are drawn untinted and slightly larger.
        val friendlyOrange = artwork == LineFeatureArtwork.Creator ||
            artwork == LineFeatureArtwork.Competition ||
            artwork == LineFeatureArtwork.Announcement ||
            artwork == LineFeatureArtwork.Contact
        if (imageVector != null) {
            // At a size of 40.dp the untinted vectors draw at 37.6.dp and the tinted ones at
            // 35.2.dp, leaving a margin inside the Box.
            Icon(
                imageVector = imageVector,
                contentDescription = null,
                modifier = Modifier.size(size * if (friendlyOrange) 0.94f else 0.88f),
                tint = if (friendlyOrange) Color.Unspecified else conceptOrange,
            )
        } else {
            // The fallback receives only the artwork and size; the modifier and centring come from
            // the enclosing Box.
            LineFeatureIcon(artwork, size)
        }
    }
}

/**
 * Builds a 24-unit rounded card with a play triangle cut into it, plus an L-shaped strip offset
 * above and to its right.
 */
private fun solidWorkVector(): ImageVector = ImageVector.Builder(
    name = "SolidWork",
    defaultWidth = 24.dp,
    defaultHeight = 24.dp,
    viewportWidth = 24f,
    viewportHeight = 24f,
).apply {
    // The black is never shown, because this vector is only drawn with the conceptOrange tint.
    path(fill = SolidColor(Color.Black), pathFillType = PathFillType.NonZero) {
        // A 2-unit strip along the top from x 7 to 22, then down the right side to y 17; it never
        // touches the card, which starts at y 6 and ends at x 18.
        moveTo(7f, 2f)
        lineTo(20f, 2f)
        curveTo(21.1f, 2f, 22f, 2.9f, 22f, 4f)
        lineTo(22f, 17f)
        lineTo(20f, 17f)
        lineTo(20f, 4f)
        lineTo(7f, 4f)
        close()

        // Card spanning x 2 to 18 and y 6 to 22, each corner rounded over 2 units, traced
        // clockwise on screen.
        moveTo(4f, 6f)
        lineTo(16f, 6f)
        curveTo(17.1f, 6f, 18f, 6.9f, 18f, 8f)
        lineTo(18f, 20f)
        curveTo(18f, 21.1f, 17.1f, 22f, 16f, 22f)
        lineTo(4f, 22f)
        curveTo(2.9f, 22f, 2f, 21.1f, 2f, 20f)
        lineTo(2f, 8f)
        curveTo(2f, 6.9f, 2.9f, 6f, 4f, 6f)
        close()

        // The triangle runs the opposite way round, so under NonZero its winding cancels the
        // card's and it shows as a hole; reversing its points would fill it and hide the play
        // mark.
        moveTo(8f, 10f)
        lineTo(8f, 18f)
        lineTo(14f, 14f)
        close()
    }
}.build()

/**
 * Builds a 32-unit pencil lying diagonally from top right to bottom left, coloured by its own
 * paths.
 */
private fun friendlyPencilVector(): ImageVector = ImageVector.Builder(
    name = "FriendlyPencil",
    defaultWidth = 32.dp,
    defaultHeight = 32.dp,
    viewportWidth = 32f,
    viewportHeight = 32f,
).apply {
    path(
        fill = SolidColor(conceptOrange),
        pathFillType = PathFillType.NonZero,
    ) {
        moveTo(19.9f, 3.9f)
        curveTo(21.6f, 2.2f, 23.5f, 2.3f, 25.2f, 4f)
        lineTo(28f, 6.8f)
        curveTo(29.6f, 8.4f, 29.4f, 10.4f, 27.8f, 12f)
        lineTo(13.8f, 26f)
        curveTo(13.1f, 26.7f, 12.4f, 27.1f, 11.4f, 27.3f)
        lineTo(4.9f, 28.8f)
        curveTo(3.7f, 29.1f, 2.9f, 28.3f, 3.2f, 27.1f)
        lineTo(4.8f, 20.6f)
        curveTo(5f, 19.6f, 5.4f, 18.8f, 6.1f, 18.1f)
        close()
    }
    // Painted after the orange body, so these white shapes sit on top: a band near the top-right
    // end and a patch just inside the point.
    path(
        fill = SolidColor(Color.White),
        pathFillType = PathFillType.NonZero,
    ) {
        moveTo(21.6f, 4.9f)
        curveTo(22.4f, 4.1f, 23.1f, 4.4f, 24f, 5.3f)
        lineTo(26.8f, 8.1f)
        curveTo(27.5f, 8.8f, 27.7f, 9.6f, 27f, 10.3f)
        lineTo(25.7f, 11.6f)
        lineTo(20.3f, 6.2f)
        close()
        moveTo(5.9f, 22f)
        curveTo(6.2f, 21.5f, 6.6f, 21.5f, 7f, 21.9f)
        lineTo(10f, 24.9f)
        curveTo(10.4f, 25.3f, 10.3f, 25.7f, 9.7f, 25.9f)
        lineTo(5f, 27f)
        close()
    }
    // Open two-point path with no fill, so only the round-capped white stroke shows, running along
    // the pencil.
    path(
        fill = null,
        stroke = SolidColor(Color.White),
        strokeLineWidth = 1.4f,
        strokeLineCap = StrokeCap.Round,
        pathFillType = PathFillType.NonZero,
    ) {
        moveTo(8.1f, 18.9f)
        lineTo(17.9f, 9.1f)
    }
}.build()

/**
 * Builds a 32-unit trophy mirrored about x = 16, with orange handles, cup, stem and base under a
 * white star and highlights.
 */
private fun friendlyTrophyVector(): ImageVector = ImageVector.Builder(
    name = "FriendlyTrophy",
    defaultWidth = 32.dp,
    defaultHeight = 32.dp,
    viewportWidth = 32f,
    viewportHeight = 32f,
).apply {
    // Each handle is an open subpath stroked 3.1 units wide; the right one mirrors the left about
    // x = 16, so 8.9 becomes 23.1 and 4.7 becomes 27.3.
    path(
        fill = null,
        stroke = SolidColor(conceptOrange),
        strokeLineWidth = 3.1f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
        pathFillType = PathFillType.NonZero,
    ) {
        moveTo(8.9f, 7.5f)
        lineTo(4.7f, 7.5f)
        curveTo(2.7f, 7.5f, 3.8f, 17f, 10.5f, 17.5f)

        moveTo(23.1f, 7.5f)
        lineTo(27.3f, 7.5f)
        curveTo(29.3f, 7.5f, 28.2f, 17f, 21.5f, 17.5f)
    }
    // Cup, stem and base run the same direction, so where the stem overlaps the cup (y 19 to 21)
    // and the base (y 24 to 24.8) NonZero keeps the overlap filled.
    path(
        fill = SolidColor(conceptOrange),
        pathFillType = PathFillType.NonZero,
    ) {
        moveTo(10.1f, 4f)
        lineTo(21.9f, 4f)
        curveTo(24.1f, 4f, 24.9f, 5.4f, 24.6f, 7.6f)
        lineTo(23.6f, 14f)
        curveTo(23f, 18.4f, 20.5f, 21f, 16f, 21f)
        curveTo(11.5f, 21f, 9f, 18.4f, 8.4f, 14f)
        lineTo(7.4f, 7.6f)
        curveTo(7.1f, 5.4f, 7.9f, 4f, 10.1f, 4f)
        close()
        moveTo(14.3f, 19f)
        lineTo(17.7f, 19f)
        lineTo(18.2f, 24.8f)
        lineTo(13.8f, 24.8f)
        close()
        moveTo(11.8f, 24f)
        lineTo(20.2f, 24f)
        curveTo(22.4f, 24f, 23.7f, 25.1f, 23.7f, 26.7f)
        curveTo(23.7f, 27.6f, 23f, 28f, 22f, 28f)
        lineTo(10f, 28f)
        curveTo(9f, 28f, 8.3f, 27.6f, 8.3f, 26.7f)
        curveTo(8.3f, 25.1f, 9.6f, 24f, 11.8f, 24f)
        close()
    }
    // A five-pointed star centred on x = 16 over the cup, drawn after the orange so it shows on
    // top.
    path(
        fill = SolidColor(Color.White),
        pathFillType = PathFillType.NonZero,
    ) {
        moveTo(16.5f, 8.2f)
        lineTo(17.5f, 10.3f)
        lineTo(19.8f, 10.6f)
        curveTo(20.3f, 10.7f, 20.4f, 11.2f, 20f, 11.6f)
        lineTo(18.3f, 13.2f)
        lineTo(18.7f, 15.5f)
        curveTo(18.8f, 16f, 18.4f, 16.3f, 17.9f, 16f)
        lineTo(16f, 15f)
        lineTo(14.1f, 16f)
        curveTo(13.6f, 16.3f, 13.2f, 16f, 13.3f, 15.5f)
        lineTo(13.7f, 13.2f)
        lineTo(12f, 11.6f)
        curveTo(11.6f, 11.2f, 11.7f, 10.7f, 12.2f, 10.6f)
        lineTo(14.5f, 10.3f)
        lineTo(15.5f, 8.2f)
        curveTo(15.7f, 7.7f, 16.3f, 7.7f, 16.5f, 8.2f)
        close()
    }
    // Two short white strokes: one down the cup's left side and one across the left half of the
    // base.
    path(
        fill = null,
        stroke = SolidColor(Color.White),
        strokeLineWidth = 1.3f,
        strokeLineCap = StrokeCap.Round,
        pathFillType = PathFillType.NonZero,
    ) {
        moveTo(10.5f, 7.2f)
        lineTo(10.9f, 10.1f)

        moveTo(12f, 25.9f)
        lineTo(15f, 25.9f)
    }
}.build()

/**
 * Builds a 32-unit megaphone with a handle below and three orange strokes beyond its mouth.
 */
private fun friendlyMegaphoneVector(): ImageVector = ImageVector.Builder(
    name = "FriendlyMegaphone",
    defaultWidth = 32.dp,
    defaultHeight = 32.dp,
    viewportWidth = 32f,
    viewportHeight = 32f,
).apply {
    // Handle and body both run clockwise on screen, so their overlap between y 18 and 20.8 stays
    // filled under NonZero.
    path(
        fill = SolidColor(conceptOrange),
        pathFillType = PathFillType.NonZero,
    ) {
        moveTo(7.7f, 18f)
        lineTo(12.8f, 18f)
        lineTo(14.2f, 25.5f)
        curveTo(14.6f, 27.8f, 10.2f, 29f, 9.4f, 26.5f)
        close()

        moveTo(7f, 10f)
        lineTo(12f, 10f)
        curveTo(15f, 9.4f, 18.1f, 6.7f, 20.5f, 5.9f)
        curveTo(22.1f, 5.3f, 22.8f, 6.4f, 22.8f, 8f)
        lineTo(22.8f, 23f)
        curveTo(22.8f, 24.7f, 21.8f, 25.4f, 20.4f, 24.7f)
        curveTo(17.8f, 23.3f, 14.9f, 21.1f, 12f, 20.8f)
        lineTo(7f, 20.8f)
        curveTo(3.9f, 20.8f, 3f, 19f, 3f, 15.4f)
        curveTo(3f, 11.8f, 3.9f, 10f, 7f, 10f)
        close()
    }
    // A slightly bowed white line down the horn near x = 19.9 and a short highlight on the back.
    path(
        fill = null,
        stroke = SolidColor(Color.White),
        strokeLineWidth = 1.5f,
        strokeLineCap = StrokeCap.Round,
        pathFillType = PathFillType.NonZero,
    ) {
        moveTo(19.9f, 9f)
        curveTo(19.6f, 12.7f, 19.6f, 17.8f, 19.9f, 21.4f)

        moveTo(6f, 12.8f)
        lineTo(9.4f, 12.8f)
    }
    // These strokes lie outside the body, at x 26 to 29.4; the upper and lower ones slant away
    // from the level middle one.
    path(
        fill = null,
        stroke = SolidColor(conceptOrange),
        strokeLineWidth = 2.5f,
        strokeLineCap = StrokeCap.Round,
        pathFillType = PathFillType.NonZero,
    ) {
        moveTo(26.2f, 7f)
        lineTo(28.2f, 5.5f)

        moveTo(27.1f, 15.3f)
        lineTo(29.4f, 15.3f)

        moveTo(26.2f, 23.6f)
        lineTo(28.1f, 25.1f)
    }
}.build()

/**
 * Builds a 32-unit orange speech bubble with a tail at lower right, three white dots and a white
 * highlight.
 */
private fun solidContactVector(): ImageVector = ImageVector.Builder(
    name = "FriendlyContact",
    defaultWidth = 32.dp,
    defaultHeight = 32.dp,
    viewportWidth = 32f,
    viewportHeight = 32f,
).apply {
    // One closed outline covers the bubble and its tail, which curls out near the bottom right
    // before rejoining at (26.4, 21).
    path(
        fill = SolidColor(conceptOrange),
        pathFillType = PathFillType.NonZero,
    ) {
        moveTo(26.4f, 21f)
        curveTo(28.2f, 18.7f, 28.6f, 15.5f, 27.7f, 12f)
        curveTo(26.5f, 6.3f, 22.3f, 3.5f, 16f, 3.5f)
        curveTo(8.2f, 3.5f, 3.4f, 7.7f, 3.4f, 14.3f)
        curveTo(3.4f, 21f, 8.4f, 24.8f, 15.8f, 24.8f)
        curveTo(18f, 24.8f, 19.6f, 24.5f, 21f, 24f)
        curveTo(22.3f, 25.1f, 24.1f, 26.2f, 26f, 26.4f)
        curveTo(27.4f, 26.6f, 27.8f, 25.7f, 27.1f, 24.6f)
        curveTo(26.3f, 23.3f, 26.1f, 22.2f, 26.4f, 21f)
        close()
    }
    path(
        fill = SolidColor(Color.White),
        pathFillType = PathFillType.NonZero,
    ) {
        // Each pass adds an ellipse 3 units wide and 3.4 tall centred at (x, 15.2); for x = 16 it
        // starts at (17.5, 15.2), arcs to (14.5, 15.2) and back.
        for (x in listOf(10f, 16f, 22f)) {
            moveTo(x + 1.5f, 15.2f)
            // Two half arcs are needed because an arc ending at its own start point draws nothing.
            arcToRelative(1.5f, 1.7f, 0f, true, true, -3f, 0f)
            arcToRelative(1.5f, 1.7f, 0f, true, true, 3f, 0f)
            close()
        }
    }
    path(
        fill = null,
        stroke = SolidColor(Color.White),
        strokeLineWidth = 1.6f,
        strokeLineCap = StrokeCap.Round,
        pathFillType = PathFillType.NonZero,
    ) {
        // A short white curve near the bubble's upper-left edge, stroked with round caps.
        moveTo(7.7f, 10.2f)
        curveTo(8.5f, 8.8f, 9.8f, 8f, 11.6f, 7.6f)
    }
}.build()
