/*
 * Draws the profile screen's creator block: a verification banner, a row of quick-action tiles,
 * and a dialog with more actions. ProfileQuickActions turns the login flag, the verification
 * status string and the real-name flag into a label pair and two flags. Those values pick the
 * banner text, the badge style and the pill colours. Each tile is a ProfileActionItem bound to a
 * ProfileAction whose open lambda calls back to the caller. The dialog is driven by one remembered
 * Boolean: the "更多" tile sets it, and dismissal or the dialog's top tiles clear it.
 * CreatorSpaceBadge draws the wavy seal shown in the banner.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Timeline
import androidx.compose.material.icons.outlined.WorkOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlin.math.cos
import kotlin.math.sin

/**
 * Renders the banner and tile row, and composes the dialog while its flag is set; navigation
 * happens only through the three callbacks.
 */
@Composable
fun ProfileQuickActions(
    onCreator: (CreatorStudioSection) -> Unit,
    onCommunities: () -> Unit,
    onContact: () -> Unit,
    loggedIn: Boolean = false,
    verificationStatus: String? = null,
    realNameVerified: Boolean? = null
) {
    // A font scale above 1.2, such as 1.3, adds a thin divider before the last tile in the main
    // row.
    val accessibilityAmplified = LocalDensity.current.fontScale > 1.2f
    // Holds whether the dialog is shown; remember keeps the value across recompositions of this
    // composable.
    val showAllActions = remember { mutableStateOf(false) }
    // Four tiles shared by the main row and the dialog's lower row; the first three open a creator
    // studio section and the last calls onCommunities.
    val actions = listOf(
        ProfileAction("作品管理", Icons.Outlined.WorkOutline) { onCreator(CreatorStudioSection.Overview) },
        ProfileAction("作品数据", Icons.Outlined.BarChart) { onCreator(CreatorStudioSection.Analytics) },
        ProfileAction("我的收入", Icons.Outlined.AccountBalanceWallet) { onCreator(CreatorStudioSection.Earnings) },
        ProfileAction("作品社区", Icons.Outlined.Forum, onCommunities)
    )
    // Kotlin's uppercase is locale-independent, so "approved" and "Approved" both match the sets
    // below; a null status stays null.
    val normalizedStatus = verificationStatus?.uppercase()
    val isApprovedVerification = normalizedStatus in setOf("APPROVED", "VERIFIED")
    // realNameVerified must be exactly true here, so null counts as not verified.
    val hasVerifiedCreatorStatus = loggedIn && isApprovedVerification && realNameVerified == true
    // Branches are checked top to bottom, so their order decides overlapping cases: a logged-out
    // user always gets the first pair, whatever the status. Example: loggedIn, status "verified"
    // and realNameVerified null skip both real-name branches and reach the plain approved pair. An
    // unlisted status such as "DRAFT" falls to else.
    val verificationState = when {
        !loggedIn -> "成为创作者" to "去登录"
        normalizedStatus == null -> "创作者认证" to "查看认证"
        hasVerifiedCreatorStatus -> "已认证创作者" to "认证信息"
        isApprovedVerification && realNameVerified == false -> "已实名，待提交首部作品" to "查看进度"
        isApprovedVerification -> "已完成实名认证" to "认证信息"
        normalizedStatus in setOf("PENDING", "PENDING_REVIEW", "REVIEWING", "SUBMITTED") -> "认证审核中" to "查看进度"
        normalizedStatus in setOf("REJECTED", "DENIED", "FAILED") -> "认证未通过" to "查看原因"
        else -> "创作者未认证" to "去认证"
    }
    // Gives the orange pill with white text when the status is approved and the real-name flag is
    // true or null; any other case gives the grey pill. Example: approved with null shows orange
    // even though the badge stays outlined.
    val showVerificationProgress = loggedIn && isApprovedVerification && realNameVerified != false
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
    ) {
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = Color.White,
            border = BorderStroke(1.dp, Color(0xFFE8E8E8))
        ) {
            // The whole banner row opens the Verification section in every state, including logged
            // out, and heightIn keeps it at least 48dp tall.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(role = Role.Button) { onCreator(CreatorStudioSection.Verification) }
                    .heightIn(min = 48.dp)
                    .padding(horizontal = 14.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Filled only when hasVerifiedCreatorStatus holds; otherwise the badge is drawn as
                // an outline.
                CreatorSpaceBadge(
                    verified = hasVerifiedCreatorStatus,
                    modifier = Modifier.size(28.dp)
                )
                Spacer(Modifier.width(10.dp))
                // weight(1f) gives the label the space left after the badge and spacer, which
                // pushes the pill to the end of the row.
                Text(
                    text = verificationState.first,
                    modifier = Modifier.weight(1f),
                    color = conceptInk,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Surface(
                    shape = CircleShape,
                    color = if (showVerificationProgress) conceptOrange else Color(0xFFE8E8EA)
                ) {
                    Row(
                        Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        Text(verificationState.second, color = if (showVerificationProgress) Color.White else conceptInk, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Icon(
                            Icons.Outlined.ChevronRight,
                            null,
                            Modifier.size(15.dp),
                            tint = if (showVerificationProgress) Color.White else conceptInk
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = MaterialTheme.colorScheme.surface
        ) {
            Box(Modifier.fillMaxWidth().heightIn(min = 64.dp).padding(start = 14.dp, end = 8.dp, top = 4.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Every tile gets weight 1, so the five tiles, including "更多", share the width
                    // equally after the 2dp gaps and the 1dp divider when present.
                    actions.forEach { action ->
                        ProfileActionItem(
                            action = action,
                            modifier = Modifier.weight(1f)
                        )
                    }
                    if (accessibilityAmplified) {
                        Box(
                            Modifier
                                .fillMaxHeight(.58f)
                                .width(1.dp)
                                .background(Color(0xFFE6E8E8))
                        )
                    }
                    // This tile is built inline and only opens the dialog; it does not navigate.
                    ProfileActionItem(
                        action = ProfileAction("更多", Icons.Outlined.GridView) {
                            showAllActions.value = true
                        },
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }

    // Composed only while the flag is true; a back press or an outside tap runs onDismissRequest,
    // which hides it.
    if (showAllActions.value) {
        Dialog(
            onDismissRequest = { showAllActions.value = false }
        ) {
            Surface(
                shape = AppCorners.card,
                color = MaterialTheme.colorScheme.surface
            ) {
                Column(
                    Modifier
                        .width(292.dp)
                        .padding(horizontal = 18.dp, vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(
                        text = "Brand",
                        color = conceptInk,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .height(74.dp)
                            .clip(AppCorners.card)
                            .background(Color(0xFFFAFAFA)),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Both top tiles clear the flag before calling back, so the dialog leaves
                        // composition on the next recomposition after navigation starts.
                        ProfileActionItem(
                            ProfileAction("观看路线", Icons.Outlined.Timeline) {
                                showAllActions.value = false
                                onCreator(CreatorStudioSection.Overview)
                            },
                            Modifier.weight(1f)
                        )
                        Box(
                            Modifier
                                .width(1.dp)
                                .fillMaxHeight()
                                .background(Color(0xFFE9EBEB))
                        )
                        ProfileActionItem(
                            ProfileAction("设置", Icons.Outlined.Settings) {
                                showAllActions.value = false
                                onContact()
                            },
                            Modifier.weight(1f)
                        )
                    }
                    Text(
                        text = "创作入口",
                        color = conceptInk,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(AppCorners.card)
                            .background(Color(0xFFFAFAFA))
                            .padding(vertical = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Reuses the same ProfileAction objects as the main row, so these tiles
                        // run the same callbacks.
                        actions.forEach { action ->
                            ProfileActionItem(action, Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the seal inside the bounds of modifier: filled orange with a white check when verified, a
 * grey stroke otherwise.
 */
@Composable
fun CreatorSpaceBadge(
    verified: Boolean,
    modifier: Modifier
) {
    // Wavy seal outline drawn in a 24x24 viewport, scaled to the canvas size below.
    val badgePath = remember {
        // remember builds the path once per badge instance, because the path depends on neither
        // the size nor verified.
        Path().apply {
            // Takes 96 samples around the circle; the radius oscillates 8 times per turn, which
            // gives eight lobes. Example: index 0 gives radius 10.75 and point (22.75, 12), while
            // index 6 (angle π/8) has cos(π) = -1 and radius 9.45.
            val points = 96
            for (index in 0 until points) {
                val angle = Math.PI * 2 * index / points
                val radius = 10.1 + cos(angle * 8) * 0.65
                val x = (12 + radius * cos(angle)).toFloat()
                val y = (12 + radius * sin(angle)).toFloat()
                // The first sample starts the contour, and close() joins the last sample back to
                // it.
                if (index == 0) moveTo(x, y) else lineTo(x, y)
            }
            close()
        }
    }
    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // Maps the 24x24 viewport onto the canvas with separate x and y factors, so a
            // non-square modifier stretches the seal; the pivot at the origin keeps the top-left
            // fixed. The 1.6 stroke width scales too: a 28dp badge scales each unit by 28/24, so
            // the stroke draws about 1.87dp wide.
            scale(size.width / 24f, size.height / 24f, Offset.Zero) {
                if (verified) {
                    drawPath(badgePath, conceptOrange)
                } else {
                    drawPath(
                        badgePath,
                        color = Color(0xFF909094),
                        style = Stroke(width = 1.6f)
                    )
                }
            }
        }
        // The check covers 62% of the box and is centred by contentAlignment.
        if (verified) {
            Icon(
                Icons.Outlined.Check,
                null,
                Modifier.fillMaxSize(.62f),
                tint = Color.White
            )
        }
    }
}

/**
 * Renders one tile as an icon above its label, with the whole column clickable and running
 * action.open. The caller's modifier comes first, so a weight passed in applies before the click
 * area and padding.
 */
@Composable
internal fun ProfileActionItem(
    action: ProfileAction,
    modifier: Modifier
) {
    Column(
        modifier
            .clickable(role = Role.Button, onClick = action.open)
            .padding(vertical = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Icon(
            action.icon,
            null,
            Modifier.size(28.dp),
            tint = conceptInk
        )
        // The label colour follows the theme's onSurface, while the icon keeps the fixed
        // conceptInk tint.
        Text(
            action.label,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp
        )
    }
}
