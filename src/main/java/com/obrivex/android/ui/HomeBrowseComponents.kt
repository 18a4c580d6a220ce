/*
 * Builds the store home screen in Compose: a scrolling feed with a header, a row of category
 * chips, a featured card and a list of work rows, plus a dropdown for filtering by a followed
 * author. None of these composables holds the data it shows. Works, categories, selection, loading
 * and error all come in as parameters, and every tap goes back out through a callback, so the
 * caller fetches data and owns the selection. homeStoreHomeBrowseFeed puts the header, chips,
 * featured card and rows together and picks a spinner, an empty message or the content from works,
 * loading and error. The dropdown keeps only its own open or closed flag.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.PeopleOutline
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.Category
import com.obrivex.android.platform.UserSocialProfile

/**
 * Button with a popup menu for choosing one followed author, or none. The choice is reported
 * through onSelect, where null means all authors. The caller must pass that value back in as
 * selected, because this composable keeps no copy of it and its label and check marks follow the
 * parameter alone.
 */
@Composable
fun homeStoreFollowingAuthorDropdown(
    authors: List<UserSocialProfile>,
    selected: UserSocialProfile?,
    loading: Boolean,
    error: String?,
    onRetry: () -> Unit,
    onSelect: (UserSocialProfile?) -> Unit
) {
    // This is the only local state: whether the menu is open. remember keeps it across
    // recompositions. Tapping the button sets it to true, and dismissing the menu or picking an
    // entry sets it back to false.
    var expanded by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top
    ) {
        // The Box holds both the button and the menu so that DropdownMenu places its popup
        // relative to the button.
        Box {
            Surface(
                onClick = { expanded = true },
                shape = AppCorners.card,
                color = Color.Black.copy(alpha = 0.62f),
                contentColor = Color.White,
                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.28f))
            ) {
                // widthIn caps the button at 220dp so a long name cannot push across the screen.
                // heightIn keeps it at least 44dp tall.
                Row(
                    modifier = Modifier
                        .widthIn(max = 220.dp)
                        .heightIn(min = 44.dp)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(7.dp)
                ) {
                    // With a selection, the avatar is labelled with the nickname, or the username
                    // when the nickname is blank. With no selection, a generic people icon takes
                    // its place.
                    if (selected != null) {
                        homeStoreDetailAuthorAvatar(
                            selected.avatarUrl,
                            selected.nickname.ifBlank { selected.username }
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Default.PeopleOutline,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                    // The label uses the same fallback: a nickname of "  " is blank, so the
                    // username shows, and a null selection shows the all-authors label. weight(1f,
                    // fill = false) lets the text shrink and ellipsize once the 220dp cap is hit,
                    // without stretching the button when the name is short.
                    Text(
                        text = selected?.nickname?.ifBlank { selected.username } ?: "全部作者",
                        modifier = Modifier.weight(1f, fill = false),
                        fontSize = 13.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Icon(
                        imageVector = Icons.Default.KeyboardArrowDown,
                        contentDescription = "选择关注的作者",
                        modifier = Modifier.size(18.dp)
                    )
                }
            }
            // The menu is 260dp wide and at most 360dp tall, so a long author list stays within
            // that height.
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
                modifier = Modifier
                    .width(260.dp)
                    .heightIn(max = 360.dp)
            ) {
                // The first entry always clears the filter by passing null. Its check mark shows
                // only when selected is null.
                DropdownMenuItem(
                    text = { Text("全部作者") },
                    onClick = {
                        onSelect(null)
                        expanded = false
                    },
                    leadingIcon = { Icon(Icons.Default.PeopleOutline, contentDescription = null) },
                    trailingIcon = {
                        if (selected == null) {
                            Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(18.dp))
                        }
                    }
                )
                // The loading, error and author entries are each decided separately. A loading
                // row, a retry row and the authors already loaded can therefore all appear at
                // once.
                if (loading) {
                    DropdownMenuItem(text = { Text("正在加载…") }, onClick = {}, enabled = false)
                }
                if (error != null) {
                    // The retry entry calls onRetry but does not close the menu. The loading row
                    // and any new authors appear in place once the caller updates loading, error
                    // and authors.
                    DropdownMenuItem(text = { Text("加载失败，轻触重试") }, onClick = onRetry)
                }
                // Each author's name falls back from nickname to username and is computed once,
                // then used by both the text and the avatar. The check mark compares selected ==
                // author, which goes through UserSocialProfile's equals.
                for (author in authors) {
                    val authorName = author.nickname.ifBlank { author.username }
                    DropdownMenuItem(
                        text = { Text(authorName, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        onClick = {
                            onSelect(author)
                            expanded = false
                        },
                        leadingIcon = { homeStoreDetailAuthorAvatar(author.avatarUrl, authorName) },
                        trailingIcon = {
                            if (selected == author) {
                                Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(18.dp))
                            }
                        }
                    )
                }
                // The empty hint shows only when nothing else accounts for the empty list: no load
                // in progress, no error, and zero authors.
                if (!loading && error == null && authors.isEmpty()) {
                    DropdownMenuItem(text = { Text("还没有关注的作者") }, onClick = {}, enabled = false)
                }
            }
        }
    }
}

/**
 * Lays out the whole home feed as one LazyColumn: the header, the category chips, then one of
 * three states. Empty with loading shows a spinner. Empty otherwise shows a message. Non-empty
 * shows the first work as a featured card and the rest as rows. The load-more footer appears only
 * in recommended mode, that is, when following is false.
 */
@Composable
fun homeStoreHomeBrowseFeed(
    works: List<AppListing>,
    categories: List<Category>,
    selectedCategory: String?,
    following: Boolean,
    loading: Boolean,
    error: String?,
    contentPadding: Dp,
    onSearch: () -> Unit,
    onSelectFeed: (Boolean) -> Unit,
    onSelectCategory: (String?) -> Unit,
    onOpenWork: (AppListing) -> Unit,
    onRetry: () -> Unit,
    onLoadMore: () -> Unit
) {
    // The "all" entry is left out here; it gets its own chip in the category row.
    val displayCategories = remember(categories) {
        // Id and code are matched case-insensitively, but the name only exactly. For example,
        // categories with ids "ALL", "games" and "tools" become just "games" and "tools".
        // remember(categories) re-runs this filter only when the categories argument changes.
        categories.filterNot { category ->
            category.id.equals("all", ignoreCase = true) ||
                category.code.equals("all", ignoreCase = true) ||
                category.name == "全部"
        }
    }
    // statusBarsPadding keeps the header below the status bar. The bottom padding adds 18dp to the
    // caller's contentPadding, so 80dp becomes 98dp and the last item can scroll clear of whatever
    // covers the bottom edge.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(AppPalette.canvas)
            .statusBarsPadding(),
        contentPadding = PaddingValues(bottom = contentPadding + 18.dp)
    ) {
        // The header and chip row use fixed keys, so LazyColumn keeps them as the same items while
        // the work items below change.
        item(key = "home_header") {
            homeStoreHomeBrowseHeader(
                following = following,
                loading = loading,
                error = error,
                onSearch = onSearch,
                onSelectFeed = onSelectFeed,
                onRetry = onRetry
            )
        }
        item(key = "home_categories") {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The leading chip counts as selected when selectedCategory is null, and tapping
                // it passes null. The other chips compare selectedCategory with category.id and
                // pass that id back, so selectedCategory must hold an id, not a name or a code.
                item {
                    homeStoreHomeCategoryChip("全部", selectedCategory == null) { onSelectCategory(null) }
                }
                items(displayCategories) { category ->
                    homeStoreHomeCategoryChip(category.name, selectedCategory == category.id) {
                        onSelectCategory(category.id)
                    }
                }
            }
        }
        when {
            // The branches are checked in order. The loading case comes first so an empty list
            // that is still loading shows the spinner, not the empty message.
            works.isEmpty() && loading -> item(key = "home_loading") {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 48.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(color = AppPalette.accent)
                }
            }
            // The whole empty area calls onRetry when tapped, whichever message it shows. An error
            // message takes priority over the message for following mode, which in turn replaces
            // the generic one.
            works.isEmpty() -> item(key = "home_empty") {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 48.dp)
                        .noRippleClickable(onClick = onRetry),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = when {
                            error != null -> "加载失败，轻触重试"
                            following -> "关注的作者还没有作品"
                            else -> "暂无作品"
                        },
                        color = AppPalette.textSecondary,
                        fontSize = 13.sp
                    )
                }
            }
            else -> {
                // works.first() cannot throw here, because the two branches above have already
                // handled an empty list.
                item(key = "home_featured") {
                    homeStoreHomeFeaturedWork(works.first()) { onOpenWork(works.first()) }
                }
                // A single work produces only the featured card. The heading and rows need at
                // least two works.
                if (works.size > 1) {
                    item(key = "home_recommendation_heading") {
                        Text(
                            text = "为你推荐",
                            modifier = Modifier.padding(start = 20.dp, top = 14.dp, end = 20.dp, bottom = 4.dp),
                            color = AppPalette.textPrimary,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // Rows are keyed by work id, and LazyColumn throws if two keys are equal, so
                    // the works after the first must not repeat an id. For example, five works
                    // give one featured card and four rows.
                    items(works.drop(1), key = { it.id }) { work ->
                        homeStoreHomeWorkRow(
                            work = work,
                            onClick = { onOpenWork(work) }
                        )
                    }
                }
                // While loading is true and works are already shown, a small spinner replaces the
                // tappable text. onLoadMore therefore cannot be tapped again until the caller
                // clears loading.
                if (!following) item(key = "home_load_more") {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        if (loading) {
                            CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
                        } else {
                            Text(
                                text = "加载更多",
                                modifier = Modifier.noRippleClickable(onClick = onLoadMore),
                                color = AppPalette.textSecondary,
                                fontSize = 12.sp
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Header with the title, two feed-mode tabs and a round search button, followed by an inline retry
 * row. Both tabs read the one following flag, so exactly one of them is ever styled as selected.
 */
@Composable
fun homeStoreHomeBrowseHeader(
    following: Boolean,
    loading: Boolean,
    error: String?,
    onSearch: () -> Unit,
    onSelectFeed: (Boolean) -> Unit,
    onRetry: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(top = 6.dp, start = 20.dp, end = 20.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().height(46.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "首页",
                modifier = Modifier.weight(1f),
                color = AppPalette.textPrimary,
                fontSize = 26.sp,
                fontWeight = FontWeight.ExtraBold
            )
            // Each tab passes the mode it stands for instead of flipping the current one. Tapping
            // the tab that is already active sends the same value again.
            homeStoreHomeFeedModeTab("推荐", !following) { onSelectFeed(false) }
            homeStoreHomeFeedModeTab("关注", following) { onSelectFeed(true) }
            Spacer(Modifier.width(7.dp))
            // The click handler sits on the sized 38dp circle, so the whole circle responds to a
            // tap, not only the icon inside it.
            Surface(
                modifier = Modifier
                    .size(38.dp)
                    .noRippleClickable(onClick = onSearch),
                shape = CircleShape,
                color = AppPalette.surface,
                border = BorderStroke(1.dp, AppPalette.divider)
            ) {
                Icon(
                    imageVector = Icons.Default.Search,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(11.dp)
                        .size(17.dp),
                    tint = AppPalette.textPrimary
                )
            }
        }
        // The retry row hides while loading is true. It vanishes as soon as a retry starts and
        // comes back if the load ends with error still set.
        if (error != null && !loading) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 2.dp)
                    .clip(AppCorners.control)
                    .noRippleClickable(onClick = onRetry)
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = MaterialTheme.colorScheme.error
                )
                Spacer(Modifier.width(5.dp))
                Text(
                    text = "加载失败，轻触重试",
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 12.sp
                )
            }
        }
    }
}

/**
 * Text-only tab that shows selection through colour and weight alone. The click handler comes
 * before the padding in the modifier chain, so the 8dp by 7dp padding counts as part of the touch
 * area within the fixed 34dp height.
 */
@Composable
fun homeStoreHomeFeedModeTab(
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) = Text(
    text = label,
    modifier = Modifier
        .height(34.dp)
        .clip(RoundedCornerShape(9.dp))
        .noRippleClickable(onClick = onClick)
        .padding(horizontal = 8.dp, vertical = 7.dp),
    color = if (selected) AppPalette.textPrimary else AppPalette.textSecondary,
    fontSize = 13.sp,
    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
)

/**
 * Pill-shaped filter chip. When selected, its fill, border and text switch to the accent colours,
 * and the border uses a 32%-alpha accent instead of the plain divider.
 */
@Composable
fun homeStoreHomeCategoryChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) = Surface(
    modifier = Modifier
        .height(32.dp)
        .noRippleClickable(onClick = onClick),
    shape = AppCorners.card,
    color = if (selected) AppPalette.accentSoft else AppPalette.surface,
    border = BorderStroke(1.dp, if (selected) AppPalette.accent.copy(alpha = 0.32f) else AppPalette.divider)
) {
    Box(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 0.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = if (selected) AppPalette.accent else AppPalette.textSecondary,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1
        )
    }
}

/**
 * Full-width, 174dp-tall card for the first work. Box children are drawn in order, so the scrim
 * covers the artwork and the badge, text and chevron sit on top of both.
 */
@Composable
fun homeStoreHomeFeaturedWork(
    work: AppListing,
    onClick: () -> Unit
) = Surface(
    modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 20.dp, vertical = 4.dp)
        .height(174.dp)
        .noRippleClickable(onClick = onClick),
    shape = AppCorners.card,
    color = AppPalette.surface,
    border = BorderStroke(1.dp, AppPalette.divider),
    shadowElevation = 1.dp
) {
    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        AppArtwork(
            work.title,
            work.categoryName,
            work.categoryCode,
            work.mobileFeedPreviewImageUrl(),
            Modifier.fillMaxSize(),
            10.dp
        )
        // The gradient runs from transparent at the top to 72% black at the bottom, darkening the
        // lower area where the white title and summary sit.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.16f),
                            Color.Black.copy(alpha = 0.72f)
                        )
                    )
                )
        )
        // Category badge in the top-left corner, on a translucent black background so it stays
        // readable over any artwork.
        Surface(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(12.dp),
            shape = RoundedCornerShape(7.dp),
            color = Color.Black.copy(alpha = 0.34f),
            contentColor = Color.White
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Icon(
                    Icons.Default.LocalFireDepartment,
                    contentDescription = null,
                    modifier = Modifier.size(13.dp)
                )
                // When categoryName is blank, the badge shows a fixed fallback label instead of an
                // empty pill.
                Text(work.categoryName.ifBlank { "精选" }, fontSize = 10.sp)
            }
        }
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(horizontal = 14.dp, vertical = 12.dp)
        ) {
            // The title is drawn in white with homeStoreShadowTextStyle and cut to one line, so a
            // long title ends in an ellipsis before the chevron area.
            AppWorkName(
                text = work.title,
                tmdb = work.officialPick,
                mediaType = work.badgeCategory,
                workType = work.id,
                color = Color.White,
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = homeStoreShadowTextStyle()
            )
            Spacer(Modifier.height(3.dp))
            // Fallback chain: the summary; if blank, the subtitle; if that is also blank, a "from
            // author" line whose author falls back to a generic word. For example, summary "",
            // subtitle " " and authorName "" give the line built only from fallbacks.
            Text(
                text = work.summary.ifBlank { work.subtitle }.ifBlank { "来自 ${work.authorName.ifBlank { "创作者" }}" },
                color = Color.White.copy(alpha = 0.86f),
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = homeStoreShadowTextStyle()
            )
        }
        // The white circular chevron at the bottom-right is decoration only. The whole card's
        // click handler covers it.
        Surface(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(12.dp),
            shape = CircleShape,
            color = Color.White.copy(alpha = 0.92f),
            contentColor = AppPalette.textPrimary
        ) {
            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = null,
                modifier = Modifier
                    .padding(6.dp)
                    .size(18.dp)
            )
        }
    }
}

/**
 * One list row: tall artwork on the left, then the title, category, summary and counts, then a
 * chevron. The whole column, divider included, responds to a tap.
 */
@Composable
fun homeStoreHomeWorkRow(
    work: AppListing,
    onClick: () -> Unit
) {
    // The counts come from rememberDisplayedWorkMetrics, not straight from the work. Views and
    // favorites are then each formatted by homeStoreFormatCompactCount.
    val metrics = rememberDisplayedWorkMetrics(work)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .noRippleClickable(onClick = onClick)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The artwork has a fixed size of 72 by 128dp, so every row keeps the same height
            // whatever the length of the text.
            AppArtwork(
                work.title,
                work.categoryName,
                work.categoryCode,
                work.mobileFeedPreviewImageUrl(),
                Modifier.size(width = 72.dp, height = 128.dp),
                10.dp
            )
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // Row measures the unweighted category label first and gives the title what is
                // left through weight(1f). A long category name therefore narrows the title rather
                // than the other way round.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AppWorkName(
                        text = work.title,
                        tmdb = work.officialPick,
                        mediaType = work.badgeCategory,
                        workType = work.id,
                        modifier = Modifier.weight(1f),
                        color = AppPalette.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The spacer and the label are both skipped when categoryName is blank, so no
                    // stray 6dp gap is left after the title.
                    if (work.categoryName.isNotBlank()) {
                        Spacer(Modifier.width(6.dp))
                        Text(
                            work.categoryName,
                            color = AppPalette.accent,
                            fontSize = 11.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
                Spacer(Modifier.height(4.dp))
                // Same summary fallback chain as the featured card, but up to two lines with a
                // 17sp line height.
                Text(
                    text = work.summary.ifBlank { work.subtitle }.ifBlank { "来自 ${work.authorName.ifBlank { "创作者" }}" },
                    color = AppPalette.textSecondary,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    lineHeight = 17.sp
                )
                Spacer(Modifier.height(6.dp))
                // Views and favorites share one line, joined by a middle dot, in a slightly faded
                // secondary colour.
                Text(
                    text = "${homeStoreFormatCompactCount(metrics.views)} 浏览 · ${homeStoreFormatCompactCount(metrics.favorites)} 收藏",
                    color = AppPalette.textSecondary.copy(alpha = 0.82f),
                    fontSize = 11.sp
                )
            }
            Spacer(Modifier.width(6.dp))
            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = AppPalette.textSecondary
            )
        }
        // The divider starts 136dp in and stops 20dp short of the end, so it runs only under the
        // text side of the row and not under the artwork.
        HorizontalDivider(
            modifier = Modifier.padding(start = 136.dp, end = 20.dp),
            thickness = 0.8.dp,
            color = AppPalette.divider
        )
    }
}

// An author's round avatar labelled with their name; without a picture the default avatar stands in.
@Composable
internal fun homeStoreDetailAuthorAvatar(avatarUrl: String, name: String) {
    if (avatarUrl.isBlank()) {
        DefaultUserAvatar(Modifier.size(24.dp), contentDescription = name)
    } else {
        coil3.compose.AsyncImage(
            model = avatarUrl,
            contentDescription = name,
            modifier = Modifier.size(24.dp).clip(CircleShape),
            contentScale = androidx.compose.ui.layout.ContentScale.Crop,
        )
    }
}
