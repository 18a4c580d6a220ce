package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

@Composable
internal fun AppListingMetric(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    count: Long,
    contentDescription: String,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The contentDescription is read for the icon, so the bare number beside it still has a
        // meaning for screen readers.
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(15.dp),
            tint = Color(0xFF8DA2AD),
        )
        Text(
            text = formatListCount(count),
            color = Color(0xFF7D91A0),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
internal fun AppListingCompactMetric(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    count: Long,
    contentDescription: String,
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(12.dp),
            tint = Color(0xFF9AA1B1),
        )
        Spacer(modifier = Modifier.width(3.dp))
        // One line at an 11sp line height keeps the compact row only slightly taller than the 12dp
        // icon.
        Text(
            text = formatListCount(count),
            color = Color(0xFF9AA1B1),
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 11.sp,
            maxLines = 1,
        )
    }
}

private fun getAppListingFavoriteMetricIcon(): androidx.compose.ui.graphics.vector.ImageVector =
    Icons.Rounded.StarBorder

@Composable
internal fun AppListingCategoryPill(
    label: String,
    code: String,
) {
    // Zero tonal elevation keeps the Surface fill exactly AppPalette.green, with no tint added.
    Surface(
        shape = AppCorners.tag,
        color = AppPalette.green,
        contentColor = AppPalette.textPrimary,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        // Color.Unspecified makes the text take the Surface's contentColor, textPrimary.
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp),
            color = Color.Unspecified,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

// Picks an accent color from keywords found in the category code and label.
private fun appListingCategoryColor(code: String, label: String): Color {
    // Lowercasing with Locale.ROOT keeps matching the same on every device locale. The space stops
    // a keyword forming across the join of code and label. The first matching branch wins, so
    // order sets the color when several keywords appear. Empty input matches nothing and gets
    // textPrimary.
    val key = "$code $label".lowercase(Locale.ROOT)
    return when {
        key.contains("dev") || key.contains("开发") -> Color(0xFF00A676)
        key.contains("design") || key.contains("图形") || key.contains("设计") -> Brand.pink
        key.contains("learn") || key.contains("education") || key.contains("学习") -> Color(0xFF0099FF)
        key.contains("eff") || key.contains("productivity") || key.contains("效率") -> Color(0xFF00B8D9)
        else -> AppPalette.textPrimary
    }
}

fun formatListCount(value: Long): String = formatInteractionCount(value)
