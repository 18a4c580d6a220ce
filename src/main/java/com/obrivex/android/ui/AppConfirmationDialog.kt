/*
 * Builds a modal confirmation dialog in Compose whose accent color and action layout depend on a
 * ConfirmationKind. AppConfirmationDialog opens a dialog window and passes its slots to
 * ConfirmationCard, which picks an accent from the theme and publishes it, with its on-color,
 * through private composition locals. ConfirmationCard wraps each action slot in
 * ConfirmationAction, which marks it primary or secondary. A ConfirmationButton placed in a slot
 * reads these locals to choose its colors. Outside a ConfirmationCard, the locals keep their
 * defaults.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Defaults to false, so a ConfirmationButton composed outside a card is secondary unless told
 * otherwise; only ConfirmationAction sets it.
 */
private val LocalConfirmationPrimary = staticCompositionLocalOf { false }
/**
 * Only ConfirmationCard sets this; the default is Color.Unspecified.
 */
private val LocalConfirmationAccent = staticCompositionLocalOf { Color.Unspecified }
private val LocalConfirmationOnAccent = staticCompositionLocalOf { Color.Unspecified }

/**
 * A modal confirmation dialog: a card with an icon, a title, a text and its
 * actions. The caller's density is carried into the dialog window.
 */
@Composable
fun AppConfirmationDialog(
    onDismissRequest: () -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: (@Composable () -> Unit)? = null,
    kind: ConfirmationKind = ConfirmationKind.Confirm,
) {
    // Read before Dialog because the dialog content composes in its own window. Re-providing it
    // keeps the caller's font scale, which the action layout in ConfirmationCard checks.
    val density = LocalDensity.current
    // With usePlatformDefaultWidth off, the platform's dialog width no longer applies, so the
    // card's own 320dp cap and the padding below decide its size.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        CompositionLocalProvider(LocalDensity provides density) {
            ConfirmationCard(
                title = title,
                text = text,
                confirmButton = confirmButton,
                dismissButton = dismissButton,
                kind = kind,
                modifier = Modifier.padding(horizontal = 28.dp, vertical = 24.dp),
            )
        }
    }
}

/**
 * Lays out an icon, a title, a text and the actions in a scrolling column on a surface at most
 * 320dp wide; it opens no window of its own.
 */
@Composable
fun ConfirmationCard(
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: (@Composable () -> Unit)?,
    kind: ConfirmationKind,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    // A destructive kind takes the theme's error pair and any other kind takes the primary pair,
    // so the icon tint and the primary button match.
    val accent = if (kind.destructive) colors.error else colors.primary
    val onAccent = if (kind.destructive) colors.onError else colors.onPrimary

    Surface(
        modifier = modifier
            .widthIn(max = 320.dp)
            .fillMaxWidth(),
        shape = AppCorners.card,
        color = colors.surface,
        tonalElevation = 0.dp,
        shadowElevation = 12.dp,
    ) {
        // Provided around the whole column, so a ConfirmationButton in either action slot finds
        // the accent.
        CompositionLocalProvider(
            LocalConfirmationAccent provides accent,
            LocalConfirmationOnAccent provides onAccent,
        ) {
            // The scroll comes before the padding, so the 24dp padding sits inside the scrolling
            // content. Tall content at large font scales stays reachable when the card outgrows
            // the window.
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .background(
                            color = AppPalette.controlContainer,
                            shape = CircleShape,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // With no content description, accessibility services skip the icon, and the
                    // title has to carry the meaning.
                    Icon(
                        imageVector = kind.icon,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = accent,
                    )
                }

                Spacer(Modifier.height(16.dp))

                // The title slot inherits this color and style through LocalContentColor and
                // LocalTextStyle, so a plain Text in the slot picks them up.
                CompositionLocalProvider(LocalContentColor provides colors.onSurface) {
                    ProvideTextStyle(
                        TextStyle(
                            fontSize = 20.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            lineHeight = 28.sp,
                        ),
                    ) { title() }
                }

                Spacer(Modifier.height(8.dp))

                // The text slot gets the same treatment with the quieter onSurfaceVariant color
                // and a smaller style.
                CompositionLocalProvider(LocalContentColor provides colors.onSurfaceVariant) {
                    ProvideTextStyle(
                        TextStyle(
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 22.sp,
                        ),
                    ) { text() }
                }

                Spacer(Modifier.height(24.dp))

                // Stack the actions vertically when the card is narrower than
                // 240dp or the font scale is above 1.3; otherwise lay them out
                // side by side.
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    // The card is at most 320dp wide, so with 24dp padding each side the inner
                    // width is at most 272dp. That gives side-by-side actions unless fontScale
                    // exceeds 1.3, e.g. 1.5. On a 280dp-wide screen the dialog's 28dp margins
                    // leave 224dp, and the padding leaves 176dp, which is below 240 and stacks.
                    val stacked = maxWidth < 240.dp ||
                        LocalDensity.current.fontScale > 1.3f

                    if (stacked) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Stacked, the dismiss action sits above the confirm action. Without a
                            // dismissButton, only the confirm action is shown.
                            if (dismissButton != null) {
                                ConfirmationAction(
                                    primary = false,
                                    modifier = Modifier.fillMaxWidth(),
                                    content = dismissButton,
                                )
                            }
                            ConfirmationAction(
                                primary = true,
                                modifier = Modifier.fillMaxWidth(),
                                content = confirmButton,
                            )
                        }
                    } else {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Each present action gets weight 1f, so two actions split the row
                            // equally with dismiss at the start. A lone confirm action takes the
                            // full width.
                            if (dismissButton != null) {
                                ConfirmationAction(
                                    primary = false,
                                    modifier = Modifier.weight(1f),
                                    content = dismissButton,
                                )
                            }
                            ConfirmationAction(
                                primary = true,
                                modifier = Modifier.weight(1f),
                                content = confirmButton,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Wraps a slot in a Box that carries the layout modifier (fillMaxWidth or weight) from the caller.
 * It also provides LocalConfirmationPrimary, which becomes the default `primary` argument of a
 * ConfirmationButton inside.
 */
@Composable
private fun ConfirmationAction(
    primary: Boolean,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    Box(modifier = modifier) {
        CompositionLocalProvider(LocalConfirmationPrimary provides primary, content = content)
    }
}

/**
 * A confirmation action: a secondary action uses a neutral container, the
 * primary action uses the accent of the dialog's kind.
 */
@Composable
fun ConfirmationButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = LocalConfirmationPrimary.current,
    content: @Composable RowScope.() -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // fillMaxWidth fills the slot's Box, so each button spans its share of the width. The 48dp
    // minimum keeps a touch-sized height at any font size.
    val base = modifier
        .fillMaxWidth()
        .heightIn(min = 48.dp)
    // A primary button uses the accent from the enclosing card. A secondary one uses onSurface at
    // 6% alpha, a light tint that does not depend on the dialog's kind.
    val container = if (primary) {
        LocalConfirmationAccent.current
    } else {
        colors.onSurface.copy(alpha = 0.06f)
    }
    // The label color pairs with the container: the on-accent color over the accent, plain
    // onSurface over the tint.
    val content_ = if (primary) {
        LocalConfirmationOnAccent.current
    } else {
        colors.onSurface
    }

    // Only the enabled colors are given, so when enabled is false the button uses ButtonDefaults'
    // disabled colors from the theme.
    Button(
        onClick = onClick,
        modifier = base,
        enabled = enabled,
        shape = AppCorners.control,
        colors = ButtonDefaults.buttonColors(
            containerColor = container,
            contentColor = content_,
        ),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 12.dp),
    ) {
        // Applied inside the button's content, so a plain Text label gets this centered 15sp
        // style.
        ProvideTextStyle(
            TextStyle(
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                lineHeight = 21.sp,
            ),
        ) { content() }
    }
}
