package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.obrivex.android.platform.formatContentTime

// Timeline entry for a work update: a vertical rail with a marker dot, the publish time,
// an optional current-version label and a slot for extra content.
@Composable
internal fun UpdateTimelineItem(
    time: String,
    isLatest: Boolean = false,
    isOldest: Boolean = false,
    isCurrent: Boolean = false,
    content: @Composable () -> Unit,
) {
    val accent = MaterialTheme.colorScheme.primary
    val canvasBackground = MaterialTheme.colorScheme.background

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind {
                // The dot's centre sits 7dp in and 10dp down, so it lines up with the first
                // 20sp-high time line. The 26dp start padding keeps the text clear of the rail.
                val centerX = 7.dp.toPx()
                val centerY = 10.dp.toPx()
                // The rail spans the full item height, including the trailing spacer, so rails of
                // adjacent items join. The latest item's rail starts at the dot and the oldest
                // item's ends there, so nothing runs past either end.
                drawLine(
                    color = accent.copy(alpha = 0.25f),
                    start = Offset(centerX, if (isLatest) centerY else 0f),
                    end = Offset(centerX, if (isOldest) centerY else size.height),
                    strokeWidth = 1.dp.toPx(),
                )
                // Draw order matters: this background-coloured disc, drawn over the line, leaves a
                // 2dp gap around the 4dp accent dot drawn next.
                drawCircle(
                    color = canvasBackground,
                    radius = 6.dp.toPx(),
                    center = Offset(centerX, centerY),
                )
                drawCircle(
                    color = accent,
                    radius = 4.dp.toPx(),
                    center = Offset(centerX, centerY),
                )
            }
            .padding(start = 26.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A blank formatted time falls back to a fixed placeholder label.
            Text(
                text = formatContentTime(time).ifBlank { "发布时间待确认" },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                lineHeight = 20.sp,
            )
            if (isCurrent) {
                Text(
                    text = "当前版本",
                    color = accent,
                    fontSize = 11.sp,
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        content()
        // This 10dp spacer is the gap before the next timeline item.
        Spacer(Modifier.height(10.dp))
    }
}

@Composable
internal fun TextBlock(
    text: String,
)  {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 14.sp,
        lineHeight = 22.sp,
    )
}

@Composable
internal fun ImageBlock(
    imageUrl: String,
    imageReferer: String,
)  {
    // The Referer header is sent with the image request itself.
    AsyncImage(
        model = ImageRequest.Builder(LocalContext.current)
            .data(imageUrl)
            .addHeader("Referer", imageReferer)
            .build(),
        contentDescription = null,
        contentScale = ContentScale.FillWidth,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(MaterialTheme.colorScheme.surface),
    )
}

@Composable
private fun SectionTitle(text: String, modifier: Modifier = Modifier, lineHeight: TextUnit = TextUnit.Unspecified) {
    Text(
        text = text,
        modifier = modifier,
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 14.sp,
        lineHeight = lineHeight,
        fontWeight = FontWeight.Medium,
    )
}

@Composable
private fun EmptyHint(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
        lineHeight = 20.sp,
    )
}

@Composable
internal fun ErrorHint(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
}

private fun formatDetailValue(value: Any?): String = when (value) {
    is String -> value
    is Number -> {
        // Fractions are truncated before formatting. Values under 10,000, including negatives,
        // print as whole numbers.
        val longValue = value.toLong()
        // Large values are shown in units of 10,000 with one decimal, e.g. 123456 becomes "12.3万".
        if (longValue >= 10_000L) {
            "${"%.1f".format(longValue / 10_000f)}万"
        } else {
            longValue.toString()
        }
    }

    else -> value.toString()
}

private fun requestUiMessage(throwable: Throwable, fallback: String): String {
    // A null, empty or whitespace-only message falls back to the caller's text.
    val message = throwable.message?.trim().orEmpty()
    return message.ifBlank { fallback }
}
