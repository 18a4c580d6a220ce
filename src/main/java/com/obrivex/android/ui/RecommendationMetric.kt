/*
 * Draws one tappable social slot as a fixed-width column. It shows an icon, or a spinner of the
 * same size while loading, above a compact count, and accessibility treats the whole column as one
 * button whose spoken text joins the label and the formatted count.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** A social slot with a count and no selection (comments): the icon over its count, tapped as a whole. */
@Composable
internal fun RecommendationMetric(
    icon: ImageVector,
    label: String,
    value: Long,
    loading: Boolean,
    iconTint: Color,
    width: Dp,
    onTap: () -> Unit,
) {
    // Modifier order matters here. The merged semantics give screen readers a single node for the
    // column, and padding comes after clickable so the padded margin still takes taps. heightIn
    // keeps at least 56dp of touch height.
    Column(
        modifier = Modifier
            .width(width)
            .heightIn(min = 56.dp)
            .semantics(mergeDescendants = true) { contentDescription = "$label，${homeStoreFormatCompactCount(value)}" }
            .clickable(role = Role.Button, onClick = onTap)
            .padding(horizontal = 3.dp, vertical = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The spinner takes the icon's size so the column keeps its height while loading, and the
        // count below stays visible throughout.
        if (loading) {
            CircularProgressIndicator(Modifier.size(RecommendationSizing.actionIcon), color = iconTint, strokeWidth = 2.dp)
        } else {
            Icon(icon, contentDescription = null, modifier = Modifier.size(RecommendationSizing.actionIcon), tint = iconTint)
        }
        Spacer(Modifier.height(2.dp))
        RecommendationCountText(homeStoreFormatCompactCount(value), Color(0xFFB9BEC1), immediate = true)
    }
}
