/*
 * Composables for a creator-contest screen: a poster with a phase label and two pill buttons, a
 * ballot panel with the viewer's votes, a search field and a card for one entry. Each one takes
 * its data and callbacks from the caller and reports taps back through lambdas, so the caller owns
 * the query, the favorite flag, the expanded rules and the refresh work; only the search field
 * keeps local focus state. They share the ink and purple colours declared here. The poster
 * headline and the normal ballot status both go through FittedEntryLine, which shrinks the font
 * until the line fits the available width.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.CompetitionBallot
import com.obrivex.android.resources.Res
import com.obrivex.android.resources.contest_vote_ticket
import com.obrivex.android.resources.third_contest_trophy
import org.jetbrains.compose.resources.painterResource

/**
 * Internal, so other files in the module can use it; here it colours the ballot text and the entry
 * title.
 */
internal val entryInk = Color(0xFF211B2B)
/**
 * Accent for the remaining-vote number, the refresh icon and the favorite icon.
 */
internal val entryPurple = Color(0xFF7031A4)
/**
 * Private; it is used only for the ballot panel border.
 */
private val entryEdge = Color(0xFFDED2ED)

/**
 * Stacks a title, an auto-fitted headline and a row of the phase text and two pills over a cropped
 * trophy image. rules is bound to the first pill, whose label switches with expanded; awards is
 * bound to the second.
 */
@Composable
fun CompetitionPoster(
    phase: String,
    expanded: Boolean,
    rules: () -> Unit,
    awards: () -> Unit,
) {
    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(13.dp))) {
        // matchParentSize sizes the image to the Box after the Column has set that size, so the
        // poster height comes from the text and not the image. A horizontal bias of 0.44 moves the
        // crop window right of centre.
        Image(
            painterResource(Res.drawable.third_contest_trophy),
            null,
            Modifier.matchParentSize(),
            alignment = BiasAlignment(0.44f, 0f),
            contentScale = ContentScale.Crop,
        )
        Column(
            Modifier
                .padding(horizontal = 14.dp, vertical = 20.dp),
        ) {
            Text(
                "第三期 lumora 创作者大赛",
                color = Color(0xFFEAD7FF),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 22.sp,
            )
            Spacer(Modifier.height(6.dp))
            FittedEntryLine(
                "不限主题·创意AI游戏比赛",
                TextStyle(
                    Color.White,
                    22.sp,
                    FontWeight.Black,
                    fontStyle = FontStyle.Italic,
                    lineHeight = 28.sp,
                ),
            )
            Spacer(Modifier.height(14.dp))
            // With the minimum interactive size set to 0, Material does not pad each clickable
            // Surface up to a touch-target minimum, so each pill is only as tall as its text and
            // padding.
            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(phase, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // Pairing each label with its callback lets both pills share one Surface
                    // style; the callback becomes the Surface onClick.
                    listOf(
                        (if (expanded) "收起说明" else "参赛说明") to rules,
                        "获奖名单" to awards,
                    ).forEach { item ->
                        Surface(
                            onClick = item.second,
                            shape = RoundedCornerShape(7.dp),
                            color = Color(0xEE38245E),
                            border = BorderStroke(1.dp, Color(0xFFAA98BB)),
                        ) {
                            PosterPill(item.first)
                        }
                    }
                }
            }
        }
    }
}
/**
 * Shows the remaining or allotted votes, three ticket images, a refresh button and a status line.
 * ballot is null while loading, and now is compared directly with ballot.freezesAt, so both must
 * use the same time units.
 */
@Composable
fun CompetitionTickets(
    ballot: CompetitionBallot?,
    signedIn: Boolean,
    now: Long,
    error: String,
    refreshing: Boolean,
    refresh: () -> Unit,
) {
    // Voting is active only while the ballot is open and now is strictly before freezesAt. A null
    // ballot fails the first test, so freezesAt is never read on null.
    val active = ballot?.open == true && now < ballot.freezesAt
    // Signed-out viewers and inactive ballots see the fixed allowance of 3. Otherwise active is
    // true, which implies a non-null ballot, so checkNotNull cannot throw here.
    val remaining = if (!signedIn || !active) 3 else checkNotNull(ballot).remaining
    // A non-blank error replaces the computed status. Otherwise the first matching case wins: a
    // null ballot always shows the loading text, and a ballot past freezesAt shows the deadline
    // text even if it is also closed.
    val status = error.ifBlank {
        when {
            ballot == null -> "正在读取票数"
            now >= ballot.freezesAt -> "投票已截止"
            !ballot.open -> "投票未开放"
            !signedIn -> "登录后可投票，可集中投给同一作品，截止前可撤回。"
            else -> "每人共 3 票，可集中投给同一作品，截止前可撤回。"
        }
    }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Brush.linearGradient(listOf(Color(0xFFF8F2FF), Color.White)))
            .border(1.dp, entryEdge, RoundedCornerShape(12.dp))
            .padding(start = 15.dp, top = 15.dp, end = 15.dp, bottom = 10.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                buildAnnotatedString {
                    // The prefix matches the number below it: remaining votes for an active,
                    // signed-in viewer, the per-person allowance otherwise.
                    append(if (signedIn && active) "剩余 " else "每人 ")
                    withStyle(SpanStyle(entryPurple, 28.sp, FontWeight.Black)) {
                        append("$remaining")
                    }
                    append(" 票")
                },
                color = entryInk,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 38.sp,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Ticket index i is opaque when i < remaining. For example, remaining 2 gives two
                // opaque tickets and one at 0.3 alpha; 3 or more lights all three, and 0 or less
                // dims all three.
                repeat(3) { index ->
                    Image(
                        painterResource(Res.drawable.contest_vote_ticket),
                        null,
                        Modifier.width(30.dp).height(17.dp).alpha(if (index < remaining) 1f else 0.3f),
                    )
                }
            }
            Spacer(Modifier.weight(1f))
            // Disabled while refreshing, so refresh cannot be called again until the caller sets
            // refreshing back to false.
            IconButton(refresh, Modifier.size(32.dp), enabled = !refreshing) { RefreshIcon() }
        }
        Spacer(Modifier.height(5.dp))
        // The minimum height is 18sp converted to dp, so it scales with the user's font size and
        // keeps the status row from collapsing when the text is short.
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = LocalDensity.current.run { 18.sp.toDp() }),
            Alignment.CenterStart,
        ) {
            // Error text may wrap over several lines; the normal status is shrunk to fit on one
            // line.
            if (error.isNotBlank()) {
                Text(status, color = Color(0xFF685B74), fontSize = 12.sp, lineHeight = 16.sp)
            } else {
                FittedEntryLine(
                    status,
                    TextStyle(Color(0xFF685B74), 12.sp, lineHeight = 16.sp),
                )
            }
        }
    }
}

/**
 * Single-line search field with a leading icon, a placeholder while the field is empty and a clear
 * button once it has text. The query is hoisted, so typed text appears only if onChange feeds it
 * back into query.
 */
@Composable
fun CompetitionEntrySearch(query: String, onChange: (String) -> Unit) {
    val focus = LocalFocusManager.current
    // Remembered so focus tracking survives recomposition; focused sets the border width and
    // colour.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val colors = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(10.dp)
    val textStyle = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp, lineHeight = 20.sp)
    // The keyboard's search action only clears focus, which dismisses the keyboard. Filtering
    // happens as the text changes, through onChange.
    BasicTextField(
        query,
        onChange,
        Modifier
            .fillMaxWidth()
            .heightIn(min = 40.dp)
            .background(Color.White, shape)
            .border(
                if (focused) 2.dp else 1.dp,
                if (focused) colors.primary else colors.outline,
                shape,
            ),
        singleLine = true,
        textStyle = textStyle.copy(color = colors.onSurface),
        cursorBrush = SolidColor(colors.primary),
        interactionSource = interactionSource,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = remember(focus) { KeyboardActions(onSearch = { focus.clearFocus() }) },
        decorationBox = { content ->
            Row(
                Modifier.padding(start = 12.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Filled.Search,
                    null,
                    Modifier.size(18.dp),
                    tint = colors.onSurfaceVariant,
                )
                Spacer(Modifier.width(8.dp))
                Box(
                    Modifier.weight(1f).padding(vertical = 6.dp),
                    Alignment.CenterStart,
                ) {
                    // The placeholder is drawn in the same Box before content(), so the cursor
                    // appears on top of it while the field is empty.
                    if (query.isEmpty()) {
                        Text("搜索作品名或作者", color = colors.onSurfaceVariant, maxLines = 1, style = textStyle)
                    }
                    content()
                }
                if (query.isNotEmpty()) {
                    // The clear lambda is rebuilt only when onChange changes. It sets the query to
                    // empty, which hides this button and brings back the placeholder.
                    IconButton(remember(onChange) { { onChange("") } }, Modifier.size(40.dp)) {
                        ClearIcon()
                    }
                }
            }
        },
    )
}

/**
 * Tapping the cover or text area calls onOpen. The favorite button in the same row handles its own
 * taps through onFavorite. footer is drawn below the row, outside the clickable area.
 */
@Composable
fun CompetitionEntryCard(
    work: AppListing,
    favorite: Boolean,
    onFavorite: () -> Unit,
    onOpen: () -> Unit,
    footer: @Composable () -> Unit,
) {
    Surface(
        shape = RoundedCornerShape(13.dp),
        color = Color.White,
        border = BorderStroke(1.dp, Color(0xFFDFD8E8)),
    ) {
        Column {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onOpen)
                    .padding(start = 9.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
                Arrangement.spacedBy(8.dp),
                Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .size(width = 68.dp, height = 52.dp)
                        .clip(RoundedCornerShape(7.dp))
                        .background(Color(0xFF28203E)),
                    Alignment.TopStart,
                ) {
                    // Uses coverUrl unless it is blank, then falls back to previewImageUrl(). The
                    // dark Box background shows behind the image until it paints.
                    AsyncImage(
                        work.coverUrl.ifBlank { work.previewImageUrl() },
                        null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
                    )
                    // The badge over the cover's bottom-left corner appears only when appType is
                    // WEB, compared without regard to case.
                    if (work.appType.equals("WEB", ignoreCase = true)) {
                        Text(
                            "在线开玩",
                            Modifier
                                .align(Alignment.BottomStart)
                                .background(Color.Black.copy(.72f))
                                .padding(horizontal = 3.dp),
                            Color.White,
                            fontSize = 10.sp,
                            lineHeight = 13.sp,
                        )
                    }
                }
                // weight(1f) gives this column all the width left over by the fixed-size cover and
                // the icon button, so a long title wraps to two lines instead of pushing the
                // button out of the row.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    AppWorkName(
                        work.title,
                        color = entryInk,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 20.sp,
                        maxLines = 2,
                        tmdb = work.officialPick,
                        mediaType = work.badgeCategory,
                        workType = work.id,
                    )
                    Text(
                        work.authorName,
                        color = Color(0xFF6D6374),
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                IconButton(onFavorite) { FavoriteIcon(favorite) }
            }
            footer()
        }
    }
}

/**
 * Draws text on exactly one line, lowering the font size in steps until the measured width fits
 * the incoming max width; the line height is scaled with the font size.
 */
@Composable
private fun FittedEntryLine(text: String, style: TextStyle) {
    val measurer = rememberTextMeasurer()
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // maxWidth and the measured width are both in pixels, so they compare directly. Because
        // width is a remember key, the search runs again when the available width changes.
        val width = constraints.maxWidth
        // Shrinks the font in half-sp steps until the single line fits the available width.
        val fitted = remember(text, style, width, measurer) {
            // An unspecified font size has a NaN value, which fails the size > 1 test, so the
            // style is returned unchanged. The loop also stops at 1sp even if the text still
            // overflows. Example: a 22sp headline that first fits at 20.5sp ends with a line
            // height of 26.65sp.
            var size = style.fontSize.value
            var current = style
            while (size > 1f &&
                measurer.measure(text, current).size.width > width
            ) {
                size -= .5f
                current = style.copy(
                    fontSize = size.sp,
                    lineHeight = (size * 1.3f).sp,
                )
            }
            current
        }
        // The measurer is called with no width limit, and softWrap false lays the text out the
        // same way. Any text still too wide at 1sp is clipped, the default overflow.
        Text(text, softWrap = false, maxLines = 1, style = fitted)
    }
}

/**
 * Label inside a poster pill; the Surface around it supplies the shape, fill and border.
 */
@Composable
private fun PosterPill(label: String) {
    Text(
        label,
        Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        color = Color.White,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
private fun RefreshIcon() { Icon(Icons.Filled.Refresh, null, tint = entryPurple) }

@Composable
private fun ClearIcon() { Icon(Icons.Filled.Close, null, Modifier.size(18.dp)) }

/**
 * Filled heart when active, outline otherwise, both in the accent colour and with no content
 * description.
 */
@Composable
private fun FavoriteIcon(active: Boolean) {
    Icon(if (active) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, null, tint = entryPurple)
}
