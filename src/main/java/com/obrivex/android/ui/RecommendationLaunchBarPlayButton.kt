/*
 * Draws a rounded launch button for an app listing as a callable composable object, so it can be
 * passed anywhere a composable lambda is expected. canPlay picks one of two looks: an orange
 * gradient, game-controller icon and play-worded accessibility text, or a flat grey fill, info
 * icon and how-to-play wording. Only enabled decides whether taps reach onPlay, so a non-playable
 * button still fires onPlay when enabled. The caller supplies the width, label text and the
 * label's vertical nudge, and the label's text style comes from RecommendationSizing.play.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.obrivex.android.platform.AppListing

/**
 * buttonWidth and labelOpticalOffset are plain Floats read as dp, so 160f gives a 160dp wide
 * button and 1f moves the label down by 1dp.
 */
internal class RecommendationLaunchBarPlayButton(
    private val buttonWidth: Float,
    private val canPlay: Boolean,
    private val listing: AppListing,
    private val enabled: Boolean,
    private val onPlay: () -> Unit,
    private val labelOpticalOffset: Float,
    private val playLabel: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {

                // Modifier order matters here: clip comes before background so the fill takes the
                // 12dp corners, and padding comes after clickable so the tap area covers the
                // padding as well.
                Row(
                    modifier = Modifier
                        .width(buttonWidth.dp)
                        .heightIn(min = 52.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(
                            brush = if (canPlay) {
                                // Fades top to bottom between two orange shades when the listing
                                // is playable.
                                Brush.verticalGradient(
                                    listOf(Color(0xFFFF841F), Color(0xFFFF6810))
                                )
                            } else {
                                // Both colour stops are the same grey, so this brush paints a flat
                                // fill while keeping the same background overload.
                                Brush.verticalGradient(
                                    listOf(Color(0xFF30383E), Color(0xFF30383E))
                                )
                            }
                        )
                        .semantics(mergeDescendants = true) {
                            // Merged semantics let the whole row announce one label built from
                            // listing.title, with different wording for playable and non-playable
                            // listings.
                            contentDescription = if (canPlay) {
                                "开玩：${listing.title}"
                            } else {
                                "查看游玩方式：${listing.title}"
                            }
                        }
                        .clickable(enabled = enabled, role = Role.Button, onClick = onPlay)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Shifts the content 1dp left while the play icon is shown
                    Row(
                        modifier = Modifier.offset(x = if (canPlay) (-1).dp else 0.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon's description is null because the row's merged
                        // contentDescription already names the button.
                        Icon(
                            imageVector = if (canPlay) Icons.Filled.SportsEsports else Icons.Filled.Info,
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = Color.White,
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        // maxLines = 1 keeps the label on one line, and the y offset moves it by
                        // labelOpticalOffset dp to balance it against the icon.
                        Text(
                            text = playLabel,
                            style = RecommendationSizing.play,
                            color = Color.White,
                            maxLines = 1,
                            modifier = Modifier.offset(y = labelOpticalOffset.dp),
                        )
                    }

                }
    }
}
