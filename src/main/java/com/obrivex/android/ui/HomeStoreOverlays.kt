/*
 * Formatting helpers and Compose pieces for a store-style home screen. The name helpers fall back
 * from nickname to username to a user-id label, then mask phone-like account names. The comment
 * drawer keeps its own draft, sending flag and reply target. It passes send and delete requests to
 * caller callbacks, which report back through completion lambdas that update that state. The file
 * also has shadowed text, an animated action button, a two-finger gesture modifier that fires one
 * callback per gesture, and a thin wrapper over AppWebView.
 */
package com.obrivex.android.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.Surface
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.platform.AppReview
import com.obrivex.android.platform.AppReviewReply
import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.ReviewStats

import kotlin.math.hypot

/**
 * Delegates to formatListCount, so compact counts here look the same as they do in list screens.
 */
fun homeStoreFormatCompactCount(value: Long): String = formatListCount(value)

/**
 * Rounds half up to one decimal by shifting, adding 0.5 and truncating. For example, 4.25 becomes
 * 42.5 + 0.5 = 43, then 4.3, and 4.0 prints as "4.0". The result always goes through
 * Double.toString, so there is no locale formatting.
 */
fun homeStoreFormatRating(value: Double): String {
    val rounded = (value * 10 + 0.5).toInt() / 10.0
    return rounded.toString()
}

/**
 * Maps a star level to its bucket count. Any star outside 1..5 yields 0, so callers can loop over
 * any range without a bounds check.
 */
fun ReviewStats.homeStoreCountFor(star: Int): Long = when (star) {
    1 -> count1
    2 -> count2
    3 -> count3
    4 -> count4
    5 -> count5
    else -> 0
}

/**
 * The fallback chain is nickname, then username, then a label built from userId, then a fixed
 * generic label when userId is also blank. Masking applies to whichever value wins, so a nickname
 * that matches the phone pattern is masked too.
 */
fun AppReview.homeStoreDisplayName(): String =
    nickname.ifBlank {
        username.ifBlank {
            if (userId.isNotBlank()) "用户#$userId" else "Wovoon用户"
        }
    }.homeStoreMaskPhoneUsername()

/**
 * Same chain as the review version, applied to a reply's own author, so review and reply authors
 * are shown in the same way.
 */
fun AppReviewReply.homeStoreDisplayName(): String =
    nickname.ifBlank {
        username.ifBlank {
            if (userId.isNotBlank()) "用户#$userId" else "Wovoon用户"
        }
    }.homeStoreMaskPhoneUsername()

/**
 * Names the user being replied to. The final fallback is a generic label meaning the other party,
 * not a user label. The result is masked like the author names.
 */
fun AppReviewReply.homeStoreTargetName(): String =
    replyToNickname.ifBlank {
        replyToUsername.ifBlank {
            if (replyToUserId.isNotBlank()) "用户#$replyToUserId" else "对方"
        }
    }.homeStoreMaskPhoneUsername()

/**
 * Only a whole string of "u" followed by an 11-digit number starting with 1 is masked. For
 * example, "u13812345678" becomes "138****5678". Any other string, including one with extra
 * characters around the digits, is returned unchanged.
 */
fun String.homeStoreMaskPhoneUsername(): String {
    val phone = Regex("^u(1\\d{10})$").matchEntire(this)?.groupValues?.get(1) ?: return this
    return phone.take(3) + "****" + phone.takeLast(4)
}

// First visible character, upper-cased; falls back to a generic glyph for blank names.
fun String.homeStoreInitial(): String =
    trim().firstOrNull()?.toString()?.uppercase() ?: "用"

/**
 * The draft, sending flag and reply target are remembered per composition. They persist while the
 * drawer stays in the tree and reset when it leaves.
 */
@Composable
fun homeStoreDesignPreviewCommentDrawer(
    listingTitle: String,
    bullets: List<BulletComment>,
    bottomPadding: Dp,
    onDismiss: () -> Unit,
    onSend: (text: String, replyToId: String?, onFinished: (ok: Boolean, error: String?) -> Unit) -> Unit,
    onDelete: (comment: BulletComment, onFinished: (ok: Boolean) -> Unit) -> Unit,
) {
    var input by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var replyTarget by remember { mutableStateOf<BulletComment?>(null) }

    // A translucent black scrim covers the whole screen behind the sheet.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.32f)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The top 28% of the screen is an invisible tap target that dismisses the drawer. It has
        // no ripple because indication is null.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .fillMaxHeight(0.28f)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss,
                ),
        )
        // The sheet takes 60% of the height and sits above bottomPadding, so the caller can keep
        // its own bottom bar visible below it.
        Surface(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = bottomPadding)
                .fillMaxWidth()
                .fillMaxHeight(0.60f),
            shape = RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp),
            color = Brand.cardLight.copy(alpha = 0.98f),
            tonalElevation = 0.dp,
            shadowElevation = 4.dp,
            border = BorderStroke(1.dp, Color(0xFFE3E6EF)),
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Grab-handle decoration only; it has no drag behaviour attached.
                    Box(
                        modifier = Modifier
                            .size(38.dp, 4.dp)
                            .clip(AppCorners.control)
                            .background(Color(0xFFDDE3EE)),
                    )
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("评论", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(
                            listingTitle,
                            color = MaterialTheme.colorScheme.secondary,
                            fontSize = 12.sp,
                            maxLines = 1,
                        )
                    }
                    // A round close button that calls the same onDismiss as the tap area at the
                    // top.
                    Surface(
                        modifier = Modifier
                            .size(34.dp)
                            .noRippleClickable(onClick = onDismiss),
                        shape = CircleShape,
                        color = Color.White.copy(alpha = 0.92f),
                        border = BorderStroke(1.dp, Color(0xFFE3E6EF)),
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Icon(
                                Icons.Outlined.KeyboardArrowDown,
                                contentDescription = "关闭",
                                modifier = Modifier.size(20.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
                HorizontalDivider()
                // The list takes the remaining weight, so the divider, reply banner and input row
                // below it always stay visible.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // The placeholder is added as a keyed item instead of a separate layout, so
                    // the empty and filled states share one scrolling container.
                    if (bullets.isEmpty()) {
                        item(key = "empty_comment_preview") {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 40.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Surface(
                                    shape = AppCorners.card,
                                    color = Color(0xFFF7F7FB),
                                    border = BorderStroke(1.dp, Color(0xFFE3E6EF)),
                                ) {
                                    Text(
                                        "暂无评论",
                                        modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
                                        color = MaterialTheme.colorScheme.secondary,
                                        fontSize = 13.sp,
                                    )
                                }
                            }
                        }
                    }
                    // Keys come from comment ids, so ids must be distinct within bullets, because
                    // LazyColumn rejects duplicate keys. Tapping the current reply target again
                    // clears it, so reply works as a toggle.
                    items(bullets, key = { it.id }) { item ->
                        homeStoreDesignPreviewCommentRow(
                            item = item,
                            onReply = {
                                replyTarget = if (replyTarget?.id == item.id) null else item
                            },
                            onDelete = {
                                onDelete(item) { deleted ->
                                    if (deleted && replyTarget?.id == item.id) {
                                        replyTarget = null
                                    }
                                }
                            },
                        )
                    }
                }
                HorizontalDivider()
                // The reply banner appears only while a target is set. Its label uses the
                // nickname, or the username when the nickname is blank, with no masking.
                replyTarget?.let { target ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "回复 @${target.nickname.ifBlank { target.username }}",
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 12.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        TextButton(
                            onClick = { replyTarget = null },
                            shape = AppCorners.control,
                        ) {
                            Text("取消")
                        }
                    }
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // canSend only drives the button colours; the real guard is inside onClick,
                    // because the Surface stays enabled.
                    val cleanInput = input.trim()
                    val canSend = cleanInput.isNotEmpty() && !sending
                    OutlinedTextField(
                        value = input,
                        onValueChange = { input = it.take(200) },
                        modifier = Modifier.weight(1f),
                        enabled = !sending,
                        placeholder = { Text("说点什么") },
                        maxLines = 3,
                        shape = AppCorners.control,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = Color.White.copy(alpha = 0.92f),
                            unfocusedContainerColor = Color.White.copy(alpha = 0.92f),
                            focusedBorderColor = Brand.violet.copy(alpha = 0.45f),
                            unfocusedBorderColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.24f),
                        ),
                    )
                    Spacer(Modifier.width(10.dp))
                    // Send checks the trimmed text again and returns while a request is in flight,
                    // which blocks double taps. Setting sending to true also disables the text
                    // field until the callback runs.
                    Surface(
                        onClick = {
                            val text = input.trim()
                            if (text.isEmpty() || sending) return@Surface
                            sending = true
                            onSend(text, replyTarget?.id) { ok, error ->
                                sending = false
                                // The draft and reply target are cleared only on success, which
                                // keeps the text for a retry.
                                if (ok) {
                                    input = ""
                                    replyTarget = null
                                }
                                // An error message wins over the success toast. If ok is false and
                                // error is null, nothing is shown.
                                error?.let { showToast(it) } ?: run {
                                    if (ok) showToast("已发送")
                                }
                            }
                        },
                        enabled = true,
                        shape = AppCorners.control,
                        color = if (canSend) Brand.violet else Color(0xFFE5E7EB),
                        contentColor = if (canSend) Color.White else Color(0xFF8A93A3),
                        modifier = Modifier.height(42.dp),
                    ) {
                        Box(
                            modifier = Modifier
                                .padding(horizontal = 18.dp)
                                .fillMaxHeight(),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                if (sending) "发送中" else "发送",
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders one comment. It reports reply and delete intent upward and leaves all state changes to
 * the drawer.
 */
@Composable
fun homeStoreDesignPreviewCommentRow(
    item: BulletComment,
    onReply: () -> Unit,
    onDelete: () -> Unit,
) {
    // This fallback skips the phone masking and the generic label used by homeStoreDisplayName.
    // With every field blank it shows the user label followed by an empty id.
    val author = item.nickname.ifBlank {
        item.username.ifBlank { "用户#${item.userId}" }
    }
    // A tap anywhere on the row does the same as the reply button.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .noRippleClickable(onClick = onReply),
        verticalAlignment = Alignment.Top,
    ) {
        DefaultUserAvatar(
            modifier = Modifier.size(36.dp),
            contentDescription = "$author 的默认头像",
        )
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(author, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                // The author tag is shown only when the comment is flagged as written by the
                // listing's author.
                if (item.isAuthor) {
                    Spacer(Modifier.width(6.dp))
                    Surface(
                        shape = AppCorners.tag,
                        color = Color(0xFFEFF2F6),
                    ) {
                        Text(
                            "作者",
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                Spacer(Modifier.width(6.dp))
                Text(
                    item.createdAt,
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = 11.sp,
                )
            }
            // The reply line is shown only when replyToNickname is filled in; a reply with only a
            // username shows no line.
            if (item.replyToNickname.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    "回复 @${item.replyToNickname}",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 11.sp,
                )
            }
            Spacer(Modifier.height(4.dp))
            Text(
                item.content,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(
                    onClick = onReply,
                    shape = AppCorners.control,
                    contentPadding = PaddingValues(horizontal = 0.dp),
                ) {
                    Text("回复", fontSize = 12.sp)
                }
                // The delete button is shown only for comments marked deletable by the current
                // user.
                if (item.mineDeletable) {
                    Spacer(Modifier.width(10.dp))
                    TextButton(
                        onClick = onDelete,
                        shape = AppCorners.control,
                        contentPadding = PaddingValues(horizontal = 0.dp),
                    ) {
                        Text("删除", fontSize = 12.sp, color = MaterialTheme.colorScheme.primary)
                    }
                }
            }
        }
    }
}

/**
 * Builds a new TextStyle on each call. It carries only a soft drop shadow, so colour and size come
 * from the caller.
 */
fun homeStoreShadowTextStyle(): TextStyle =
    TextStyle(
        shadow = Shadow(
            color = Color.Black.copy(alpha = 0.26f),
            offset = Offset(1.6f, 2.2f),
            blurRadius = 8f,
        ),
    )

/**
 * fontSize is a plain Int that is turned into sp. Callers pass numbers, not TextUnit values.
 */
@Composable
fun homeStoreShadowText(
    text: String,
    fontSize: Int,
    color: Color = Color.White,
    fontWeight: FontWeight = FontWeight.Normal,
    maxLines: Int = Int.MAX_VALUE,
) {
    Text(
        text = text,
        color = color,
        fontSize = fontSize.sp,
        fontWeight = fontWeight,
        maxLines = maxLines,
        style = homeStoreShadowTextStyle(),
    )
}

/**
 * Icon button with a press-and-select scale animation and a drop shadow. The label is drawn with
 * the shadow text style.
 */
@Composable
fun homeStoreActionButton(
    icon: ImageVector,
    label: String,
    accessibilityLabel: String,
    fontSize: Int = 16,
    selected: Boolean = false,
    tint: Color = Color.White,
    iconSize: Dp = 35.dp,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // A press takes priority over selection. A selected button shrinks from 1.10 to 0.86 while
    // held and springs back after release.
    val targetScale = when {
        isPressed -> 0.86f
        selected -> 1.10f
        else -> 1.0f
    }
    val scale by animateFloatAsState(targetValue = targetScale, label = "actionScale")

    // The Column owns the interactionSource, so pressing the label also drives the icon's scale.
    Column(
        modifier = Modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick,
        ),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // tint applies only when selected; otherwise the icon is always white.
        val visibleTint = if (selected) tint else Color.White
        Box(
            modifier = Modifier
                .size(48.dp)
                .scale(scale),
            contentAlignment = Alignment.Center,
        ) {
            // A shadow copy is drawn first, offset by 2 dp and blurred, under the real icon. It
            // has a null contentDescription, so accessibility reads the label once.
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier
                    .size(iconSize)
                    .offset(x = 2.dp, y = 2.dp)
                    .blur(2.dp),
                tint = Color.Black.copy(alpha = 0.22f),
            )
            Icon(
                icon,
                contentDescription = accessibilityLabel,
                modifier = Modifier.size(iconSize),
                tint = visibleTint,
            )
        }
        // A blank label leaves out both the text and its spacer.
        if (label.isNotBlank()) {
            Spacer(Modifier.height(2.dp))
            homeStoreShadowText(label, fontSize, fontWeight = FontWeight.Bold, maxLines = 1)
        }
    }
}

/**
 * Fires onPinch once per gesture when two fingers are down and one has moved. Despite the name, it
 * does not measure the distance between fingers. When disabled it returns the receiver unchanged
 * and adds no pointer handling.
 */
fun Modifier.homeStorePinchToCards(
    enabled: Boolean,
    onPinch: () -> Unit,
): Modifier {
    if (!enabled) return this
    return pointerInput(Unit) {
        awaitEachGesture {
            val event = awaitPointerEvent()
            // Collects only the pointers that went down in this first event. An event that merely
            // moves fingers already down ends the attempt.
            val pressedIds = event.changes
                .filter { it.pressed && !it.previousPressed }
                .map { it.id }
                .toMutableSet()
            if (pressedIds.isEmpty()) return@awaitEachGesture

            val pressedChanges = event.changes.filter { it.pressed && it.id in pressedIds }
            // Two fingers landing in the same event count as a pinch immediately, with no movement
            // needed.
            if (pressedChanges.size >= 2) {
                onPinch()
                event.changes.forEach { it.consume() }
                return@awaitEachGesture
            }

            // previousPosition is the pointer's position in the previous event, used here as where
            // the finger started.
            val downPositions = pressedChanges.associate { it.id to it.previousPosition }.toMutableMap()
            do {
                val moveEvent = awaitPointerEvent()
                // A finger that joins while the gesture runs is tracked from where it went down.
                moveEvent.changes
                    .filter { it.pressed && !it.previousPressed && it.id !in pressedIds }
                    .forEach {
                        pressedIds += it.id
                        downPositions[it.id] = it.previousPosition
                    }
                val movedPressed = moveEvent.changes.filter { it.pressed && it.id in pressedIds }
                // Fires when at least two tracked fingers are down and any one has moved more than
                // 36 px from where it went down. For example, a finger that went down at (300,
                // 100) and is now at (330, 120) has moved hypot(30, 20) ≈ 36.06, which is enough.
                if (movedPressed.size >= 2 && movedPressed.any { change ->
                        val down = downPositions[change.id] ?: return@any false
                        hypot(
                            (change.position.x - down.x).toDouble(),
                            (change.position.y - down.y).toDouble(),
                        ) > 36.0
                    }
                ) {
                    onPinch()
                    moveEvent.changes.forEach { it.consume() }
                    // After break, awaitEachGesture waits for every finger to lift before it
                    // starts again, so one gesture triggers onPinch only once.
                    break
                }

                // Every change is consumed while the gesture is tracked, so elements under it do
                // not also handle these moves.
                moveEvent.changes.forEach { it.consume() }
            } while (moveEvent.changes.any { it.pressed && it.id in pressedIds })
        }
    }
}

/**
 * Maps this simpler API onto AppWebView. showToolbar controls AppWebView's loading display, and
 * title becomes its loading title.
 */
@Composable
fun UrlWebView(
    url: String,
    modifier: Modifier = Modifier,
    onState: (WebViewLoadState) -> Unit = {},
    onBack: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    onProgress: (Int) -> Unit = {},
    showToolbar: Boolean = true,
    title: String = "启动作品",
) {
    AppWebView(
        modifier = modifier,
        url = url,
        onLoadStateChanged = onState,
        // The page's exit closes it; without a close action it goes back.
        onExit = onClose ?: onBack,
        onProgress = onProgress,
        showLoading = showToolbar,
        loadingTitle = title,
    )
}
