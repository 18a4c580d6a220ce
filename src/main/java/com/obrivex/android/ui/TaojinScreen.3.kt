package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val TaojinInk = Color(0xFF315570)

// A tinted label chip followed by its step text on one row.
@Composable
private fun RecommendationStep(label: String, text: String) {
    // The 12sp chip and 15sp text differ in height, so both are centred vertically.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Background comes before padding so the tint fills the padded area and forms the chip;
        // reversing the order would shade only behind the glyphs.
        Text(
            text = label,
            modifier = Modifier
                .background(AppPalette.controlContainer, RoundedCornerShape(5.dp))
                .padding(horizontal = 5.dp, vertical = 3.dp),
            color = AppPalette.onControlContainer,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
        // The start padding keeps a gap after the chip.
        Text(
            text = text,
            modifier = Modifier.padding(start = 6.dp),
            color = TaojinInk.copy(alpha = 0.88f),
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
