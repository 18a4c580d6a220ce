/*
 * Draws a compact voting control for one listing: a tappable column shows the icon and count for
 * the current choice, and tapping it opens or closes a popup with GOLD and DIRT reaction buttons.
 * Vote data comes from rememberWorkVote. The signed-in account comes from an app runtime that
 * loads asynchronously, and it is compared with the listing's author to stop voting on your own
 * listing. The reaction buttons only call the caller's onGold or onDirt; this composable never
 * changes the vote itself. The popup flag is local state that is closed again when the listing,
 * session revision, motion flag or enabled flag changes.
 */
package com.obrivex.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.obrivex.android.platform.AppListing
import com.obrivex.android.runtime.AppRuntime
import com.obrivex.android.runtime.provideAppRuntime

@Composable
fun RecommendationReview(
    listing: AppListing,
    width: Dp,
    onGold: () -> Unit,
    onDirt: () -> Unit,
    enabled: Boolean = true,
) {
    val ownWorkId = listing.id
    // The runtime is null until provideAppRuntime returns, so until then authSession is null and
    // isOwn falls back to false.
    val runtime by produceState<AppRuntime?>(null) { value = provideAppRuntime() }
    val authSession = runtime?.authStore?.accountSession?.collectAsState()?.value
    // A missing or blank userId never counts as ownership, so a session without an id can never
    // match a blank authorId.
    val isOwn = authSession?.userId?.takeIf { it.isNotBlank() }?.let { it == listing.authorId } ?: false
    // Keying on the listing id and session revision recreates the flag as closed when either
    // changes, such as after a sign-in or sign-out.
    val popupOpen = remember(ownWorkId, authSession?.revision) { mutableStateOf(false) }
    val vote = rememberWorkVote(ownWorkId)
    val voteChoice = vote.state?.choice
    // Any choice other than DIRT, including none or no loaded state, uses the GOLD label and
    // count.
    val visibleLabel = if (voteChoice == "DIRT") "点屎" else "点金"
    // The DIRT count has no fallback, so it can be null and is then drawn as a dash.
    val visibleCount = if (voteChoice == "DIRT") {
        vote.state?.dirtCount
    } else {
        // While vote state is unloaded the listing's likes stand in for the count: with state null
        // and likes 12, the control shows 12 with the GOLD label.
        vote.state?.goldCount ?: listing.likes
    }
    val contentColor = when (voteChoice) {
        "GOLD" -> Color(0xFFFFC13D)
        "DIRT" -> Color(0xFFC78B55)
        else -> Color.White
    }
    val collapsedIcon = when (voteChoice) {
        "GOLD" -> RecommendationSocialIcons.goldSelected
        "DIRT" -> RecommendationSocialIcons.dirtSelected
        else -> RecommendationSocialIcons.gold
    }
    val pageMotionActive = LocalPageMotionActive.current
    val popoverOffsetY = with(LocalDensity.current) { 64.dp.roundToPx() }
    // A missing canVote counts as allowed, but the reactions also need vote.state to be non-null,
    // so nothing can be cast before the state loads.
    val canCast = !isOwn && (vote.state?.canVote ?: true)

    // This runs again on every change of either key and only ever closes the popup, never opens
    // it.
    LaunchedEffect(pageMotionActive, enabled) {
        if (!pageMotionActive || !enabled) {
            popupOpen.value = false
        }
    }

    Box {
        Column(
            modifier = Modifier
                .width(width)
                .heightIn(min = 56.dp)
                .semantics {
                    // For example, a count of 5 gives the label, a full-width comma, 5 and a unit
                    // word; with no count, the label is read alone.
                    contentDescription = visibleCount?.let { "$visibleLabel，$it 次" } ?: visibleLabel
                }
                .clickable(enabled = enabled, role = Role.Button) {
                    popupOpen.value = !popupOpen.value
                }
                .padding(vertical = 2.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = collapsedIcon,
                contentDescription = null,
                modifier = Modifier.size(RecommendationSizing.actionIcon),
                tint = contentColor,
            )
            if (visibleCount == null) {
                Text("—", color = contentColor, fontSize = 12.sp)
            } else {
                RecommendationCountText(homeStoreFormatCompactCount(visibleCount), contentColor, true)
            }
        }

        if (popupOpen.value) {
            // The negative Y offset lifts the popup 64 dp above its bottom-center anchor, so it
            // sits over the control instead of covering it.
            Popup(
                alignment = Alignment.BottomCenter,
                offset = IntOffset(0, -popoverOffsetY),
                onDismissRequest = { popupOpen.value = false },
                properties = PopupProperties(focusable = true),
            ) {
                // The Animatable lives inside the popup content, which leaves composition when the
                // popup closes, so each opening starts again from 0.
                val transition = remember { Animatable(0f) }
                LaunchedEffect(Unit) {
                    transition.animateTo(
                        targetValue = 1f,
                        animationSpec = tween(durationMillis = 180),
                    )
                }
                Column(
                    modifier = Modifier
                        .graphicsLayer {
                            alpha = transition.value
                            // Over 180 ms the panel fades in and slides up from 24 px below its
                            // resting place; translationY is in pixels, not dp.
                            translationY = (1f - transition.value) * 24f
                        }
                        .background(Color(0xF0252528), RoundedCornerShape(18.dp))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        listOf("GOLD", "DIRT").forEach { choice ->
                            val isGold = choice == "GOLD"
                            val reactionColumnWidth = 64.dp
                            Column(
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                RecommendationReaction(
                                    outline = if (isGold) RecommendationSocialIcons.gold else RecommendationSocialIcons.dirt,
                                    filled = if (isGold) RecommendationSocialIcons.goldSelected else RecommendationSocialIcons.dirtSelected,
                                    label = if (isGold) "点金" else "点屎",
                                    count = (if (isGold) vote.state?.goldCount else vote.state?.dirtCount) ?: -1L,
                                    selected = vote.state?.let { it.choice == choice },
                                    accentColor = Color(if (isGold) 0xFFFFC13D else 0xFFC78B55),
                                    width = reactionColumnWidth,
                                    onClick = {
                                        if (isGold) {
                                            // Picking a reaction does not close the popup; it
                                            // closes only on dismiss, a key change or a tap on the
                                            // column.
                                            onGold()
                                        } else {
                                            onDirt()
                                        }
                                    },
                                    enabled = canCast && !vote.busy && vote.state != null,
                                )
                                Text(
                                    text = if (isGold) "点金" else "点屎",
                                    color = Color.White,
                                    fontSize = 12.sp,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
