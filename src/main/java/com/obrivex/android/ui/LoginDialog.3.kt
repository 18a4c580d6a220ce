package com.obrivex.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Captcha answer field next to a tappable captcha image that requests a new one.
@Composable
fun PasswordCaptchaRow(
    answer: String,
    onAnswerChange: (String) -> Unit,
    imageDataUrl: String,
    loading: Boolean,
    onRefresh: () -> Unit,
    numeric: Boolean = false,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the field whatever width remains after the fixed-size image and 8dp
        // spacer.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // The field is disabled while a new captcha loads.
            BlendField(
                answer,
                onAnswerChange,
                if (numeric) "6 位图形验证码" else "图形验证码",
                Icons.Default.VerifiedUser,
                if (numeric) KeyboardType.Number else KeyboardType.Text,
                enabled = !loading,
            )
        }
        Spacer(Modifier.width(8.dp))
        // Clipping before clickable keeps the ripple inside the card shape. Taps are ignored while
        // loading, so onRefresh is not fired again mid-request. Numeric mode widens the image from
        // 96dp to 128dp.
        Surface(
            modifier = Modifier
                .size(width = if (numeric) 128.dp else 96.dp, height = 48.dp)
                .clip(AppCorners.card)
                .clickable(enabled = !loading) { onRefresh() },
            shape = AppCorners.card,
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.72f),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.46f)),
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Order matters: loading wins over an existing image, so the spinner replaces a
                // stale captcha. A blank data URL falls through to the tappable text prompt.
                when {
                    loading -> CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    imageDataUrl.isNotBlank() -> CaptchaImage(imageDataUrl, "图形验证码", Modifier.fillMaxSize())
                    else -> Text("刷新", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
                }
            }
        }
    }
}
