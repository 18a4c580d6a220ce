/*
 * Builds the login screen frame with Jetpack Compose: a fixed 56dp header holding brand artwork
 * and a close button, then a body whose layout depends on the space it gets. In wide landscape
 * space, with artwork shown, the hero image and the caller's content sit side by side. Otherwise
 * the hero sits above the content in one scrolling column capped at 520dp. The hero's small
 * vertical drift runs only while the collected foreground flag is true and no keyboard inset is
 * present, and in the stacked layout only while the hero is still on screen. A phone field and a
 * submit button share the AppPalette and AppCorners styling.
 */
package com.obrivex.android.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.appForegroundState

@Composable
fun LoginAdventureLayout(
    keyboardInset: Dp,
    compact: Boolean = false,
    showArtwork: Boolean,
    onDismiss: () -> Unit,
    dismissEnabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Collected as Compose state, so a change recomposes the layout and can switch the hero
    // animation on or off.
    val foreground by appForegroundState().collectAsState()
    // Needed to turn the hero height from dp into pixels, because the scroll position is measured
    // in pixels.
    val density = LocalDensity.current
    // Navigation bar padding is added only when keyboardInset is exactly 0.dp, so it is not
    // stacked on top of the keyboard-based bottom padding.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
            .padding(bottom = keyboardAwareBottomLift(keyboardInset))
            .then(if (keyboardInset == 0.dp) Modifier.navigationBarsPadding() else Modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(start = 24.dp, end = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BundledArtwork(
                path = "drawable/brand_lockup.png",
                description = "Quillory",
                modifier = Modifier
                    .width(138.dp)
                    .height(40.dp),
            )
            // When dismissEnabled is false, the IconButton ignores taps, so onDismiss is not
            // called.
            IconButton(onClick = onDismiss, enabled = dismissEnabled, modifier = Modifier.size(48.dp)) {
                Icon(Icons.Default.Close, contentDescription = "Close login")
            }
        }

        // weight(1f) gives this box all height left under the header, and BoxWithConstraints
        // exposes that size for the layout choice below.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        ) {
            // Both conditions must hold: 900x400dp is wide, a 700x900dp portrait window is not,
            // and a 580x320dp phone in landscape is not, because it is under 600dp.
            val wideLayout = maxWidth > maxHeight && maxWidth >= 600.dp
            // One scroll state serves whichever branch is shown; in the stacked branch it also
            // decides whether the hero is in view.
            val scrollState = rememberScrollState()

            if (wideLayout && showArtwork) {
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 32.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The hero is outside the scrolling column here, so scroll position plays no
                    // part in whether it animates.
                    LoginAdventureHero(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        animate = foreground && keyboardInset == 0.dp,
                    )
                    // Only this half scrolls, so long content moves while the hero stays put.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 24.dp)
                            .verticalScroll(scrollState),
                    ) {
                        content()
                    }
                }
            } else {
                val margin = 24.dp
                val maxCardWidth = 520.dp
                // A hidden artwork flag, a visible keyboard or compact mode each collapse the
                // hero. Otherwise it is 72% of the narrower of the width and 520dp: 360dp wide
                // gives 259.2dp, and 800dp wide gives 520 × 0.72 = 374.4dp.
                val heroHeight = when {
                    !showArtwork -> 0.dp
                    keyboardInset > 0.dp -> 0.dp
                    compact -> 0.dp
                    else -> minOf(maxWidth, maxCardWidth) * 0.72f
                }
                val heroHeightPx = with(density) { heroHeight.toPx() }
                // The column is pinned to the top when artwork is on and centred when it is off.
                // widthIn comes before fillMaxWidth, so the column fills the width only up to
                // 520dp.
                Column(
                    modifier = Modifier
                        .align(if (showArtwork) Alignment.TopCenter else Alignment.Center)
                        .widthIn(max = maxCardWidth)
                        .fillMaxWidth()
                        .verticalScroll(scrollState),
                ) {
                    // A zero height skips the hero entirely, so no infinite transition is created.
                    if (heroHeight > 0.dp) {
                        // The hero only animates while it is still in view.
                        val isAtTop by remember(scrollState, heroHeightPx) {
                            // derivedStateOf recomposes only when the boolean flips, not on every
                            // scrolled pixel. With heroHeightPx 700, a scroll of 650 is true and a
                            // scroll of 700 is false. The remember keys rebuild it when the hero
                            // height changes.
                            derivedStateOf { scrollState.value < heroHeightPx }
                        }
                        LoginAdventureHero(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(heroHeight),
                            animate = foreground && isAtTop && !compact,
                        )
                    }
                    // The top gap shrinks from 16dp to 12dp while the keyboard takes space.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = margin)
                            .padding(top = if (keyboardInset > 0.dp) 12.dp else 16.dp),
                    ) {
                        content()
                    }
                }
            }
        }
    }
}

/**
 * Draws the bundled artwork and, when animate is true, moves it up and down by up to 3dp. When
 * animate turns false, the transition leaves composition and the offset reads a fixed 0, so the
 * image rests at its normal position.
 */
@Composable
private fun LoginAdventureHero(
    modifier: Modifier,
    animate: Boolean,
) {
    val drift: State<Float> = if (animate) {
        val transition = rememberInfiniteTransition(label = "loginAdventure")
        // The value runs from -1 to 1 over 3200ms and then reverses, so one full down-and-up cycle
        // takes 6400ms.
        transition.animateFloat(
            initialValue = -1f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(3200, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "heroDrift",
        )
    } else {
        remember { mutableStateOf(0f) }
    }
    BundledArtwork(
        path = "drawable/login_adventure_artwork.png",
        description = null,
        modifier = modifier.graphicsLayer {
            // The drift is read inside the graphicsLayer block, so each frame updates only the
            // layer and not the composition. At drift 0.5 on a 2.75 density, the image shifts 0.5
            // × 8.25 = 4.125px.
            translationY = drift.value * 3.dp.toPx()
        },
        scale = ContentScale.Fit,
    )
}

/**
 * Stateless phone input: the caller owns value and gets every raw edit through onChange, with no
 * filtering or formatting here. It always reports isError false and asks for the phone keyboard.
 */
@Composable
fun LoginPhoneField(
    value: String,
    onChange: (String) -> Unit,
    enabled: Boolean,
) {
    // The container colour is the same in every state, and the indicator shows only in the accent
    // colour while focused.
    TextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        textStyle = TextStyle(color = AppPalette.textPrimary, fontSize = 19.sp),
        placeholder = { Text("(555) 010-4242", fontSize = 19.sp) },
        leadingIcon = { Icon(Icons.Default.Phone, contentDescription = null) },
        isError = false,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        singleLine = true,
        shape = AppCorners.control,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = AppPalette.surfaceMuted,
            unfocusedContainerColor = AppPalette.surfaceMuted,
            disabledContainerColor = AppPalette.surfaceMuted,
            focusedIndicatorColor = AppPalette.accent,
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent,
        ),
    )
}

/**
 * An orange Surface sits behind an accent Button that has 3dp of bottom padding, so a 3dp orange
 * strip shows under it. Loading disables clicks, but the disabled colours match the enabled ones,
 * so the button does not fade.
 */
@Composable
fun LoginAdventureButton(
    text: String,
    loading: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Surface(
        modifier = modifier,
        shape = AppCorners.control,
        color = Color(0xFFE98200),
    ) {
        Button(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 3.dp)
                .heightIn(min = 50.dp),
            enabled = !loading,
            shape = AppCorners.control,
            colors = ButtonDefaults.buttonColors(
                containerColor = AppPalette.accent,
                contentColor = AppPalette.textPrimary,
                disabledContainerColor = AppPalette.accent,
                disabledContentColor = AppPalette.textPrimary,
            ),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        ) {
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                // While loading, a 22dp spinner replaces both the label and the arrow, and the Box
                // keeps it centred.
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = AppPalette.textPrimary,
                        strokeWidth = 2.dp,
                    )
                } else {
                    // The 28dp side padding keeps the centred label clear of the arrow, which is
                    // aligned to the end of the same Box.
                    Text(text, modifier = Modifier.padding(horizontal = 28.dp), fontSize = 19.sp, fontWeight = FontWeight.Bold)
                    Icon(
                        Icons.Default.PlayArrow,
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .size(24.dp),
                    )
                }
            }
        }
    }
}
