/*
 * Shows a modal bottom sheet with two tappable rows, each inside its own rounded card, and passes
 * each tap straight to the caller's onShare or onReport callback. Neither row calls onDismiss, so
 * a tap leaves the sheet open unless the caller closes it. Dismiss requests from the scrim, back
 * navigation or dragging go to onDismiss. The private RecommendationActionRow draws each row, and
 * the enclosing card supplies its background color.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecommendationActionsSheet(
    onDismiss: () -> Unit,
    onShare: () -> Unit,
    onReport: () -> Unit,
) {
    // skipPartiallyExpanded = true makes the sheet open straight to full height, with no
    // half-height resting state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The scrim at 0.45 alpha dims the screen behind the sheet, and the default drag handle lets
    // the user swipe the sheet down.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp),
        containerColor = Color(0xFF161616),
        contentColor = Color.White,
        scrimColor = Color.Black.copy(alpha = 0.45f),
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        // verticalScroll lets the content scroll when the two cards plus the 96dp bottom gap are
        // taller than the sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Each row gets its own card Surface, so the two actions render as separate blocks
            // rather than one list.
            Surface(
                shape = AppCorners.card,
                color = Color(0xFF252525),
                contentColor = Color.White,
            ) {
                RecommendationActionRow(
                    label = "\u5206\u4eab",
                    icon = ShareIcons.Outline,
                    onClick = onShare,
                )
            }

            // This 12dp gap is the only space between the two cards.
            Spacer(Modifier.height(12.dp))

            Surface(
                shape = AppCorners.card,
                color = Color(0xFF252525),
                contentColor = Color.White,
            ) {
                RecommendationActionRow(
                    label = "\u4e3e\u62a5",
                    icon = Icons.Outlined.Flag,
                    onClick = onReport,
                )
            }

            // The trailing 96dp spacer leaves empty room below the last card, inside the
            // scrollable area.
            Spacer(Modifier.height(96.dp))
        }
    }
}

/**
 * The Surface is transparent, so the enclosing card's color shows through while this Surface still
 * handles the click.
 */
@Composable
private fun RecommendationActionRow(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        color = Color.Transparent,
        contentColor = Color.White,
    ) {
        // The 62dp minimum is measured before padding, so it includes it: 16 + 26 (icon) + 16 =
        // 58dp, which keeps the row at 62dp unless the text is taller.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 62.dp)
                .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // contentDescription is null because the label Text beside the icon already names the
            // action.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(26.dp),
            )
            Spacer(Modifier.width(18.dp))
            Text(
                text = label,
                fontSize = 18.sp,
            )
        }
    }
}
