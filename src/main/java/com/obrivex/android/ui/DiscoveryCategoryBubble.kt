/*
 * Renders a fading panel where the user picks one content category or clears the filter.
 * Categories are grouped into popularity tiers for the current major section, or shown as a flat
 * catalogue before that data exists. DiscoveryCategoryBubble sets up the animated frame and passes
 * everything to CategoryTierContent, which chooses between the tiered and fallback lists and
 * splits categories into rows drawn by CategoryTierRow and CategoryListItem. Selection is not held
 * here: a tap calls onCategorySelect with the category, or with null for the all-categories row,
 * and the caller must pass the new selectedCategory back in. categoryOutlineArtwork maps category
 * codes to drawables, which all go through one alpha-inverting filter.
 */
package com.obrivex.android.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.Category
import com.obrivex.android.resources.Res
import com.obrivex.android.resources.category_outline_all
import com.obrivex.android.resources.category_outline_business
import com.obrivex.android.resources.category_outline_creative
import com.obrivex.android.resources.category_outline_dev
import com.obrivex.android.resources.category_outline_education
import com.obrivex.android.resources.category_outline_game_action
import com.obrivex.android.resources.category_outline_game_arcade
import com.obrivex.android.resources.category_outline_game_board
import com.obrivex.android.resources.category_outline_game_card
import com.obrivex.android.resources.category_outline_game_casual
import com.obrivex.android.resources.category_outline_game_farm
import com.obrivex.android.resources.category_outline_game_fighting
import com.obrivex.android.resources.category_outline_game_idle
import com.obrivex.android.resources.category_outline_game_io
import com.obrivex.android.resources.category_outline_game_match3
import com.obrivex.android.resources.category_outline_game_other
import com.obrivex.android.resources.category_outline_game_party
import com.obrivex.android.resources.category_outline_game_platformer
import com.obrivex.android.resources.category_outline_game_puzzle
import com.obrivex.android.resources.category_outline_game_racing
import com.obrivex.android.resources.category_outline_game_rhythm
import com.obrivex.android.resources.category_outline_game_roguelike
import com.obrivex.android.resources.category_outline_game_rpg
import com.obrivex.android.resources.category_outline_game_sandbox
import com.obrivex.android.resources.category_outline_game_shooter
import com.obrivex.android.resources.category_outline_game_simulation
import com.obrivex.android.resources.category_outline_game_sports
import com.obrivex.android.resources.category_outline_game_strategy
import com.obrivex.android.resources.category_outline_game_text
import com.obrivex.android.resources.category_outline_game_tower_defense
import com.obrivex.android.resources.category_outline_health
import com.obrivex.android.resources.category_outline_interact
import com.obrivex.android.resources.category_outline_life
import com.obrivex.android.resources.category_outline_office
import com.obrivex.android.resources.category_outline_other
import com.obrivex.android.resources.category_outline_productivity
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/**
 * Shows the category panel while visible is true and keeps it above bottomPadding. The loading and
 * error parameters describe the flat catalogue, while tierState carries the tier snapshot with its
 * own loading and error flags. The two sets are reported in different places inside the panel.
 */
@Composable
internal fun DiscoveryCategoryBubble(
    visible: Boolean,
    bottomPadding: Dp,
    backdrop: NavigationBackdrop? = null,
    major: RealDiscoveryMajor,
    categories: List<Category>,
    selectedCategory: Category?,
    loading: Boolean,
    error: String?,
    tierState: DiscoveryCategoryState = DiscoveryCategoryState(),
    onMajorSelect: (RealDiscoveryMajor) -> Unit,
    onCategorySelect: (Category?) -> Unit,
    onRetry: () -> Unit,
    onDismiss: () -> Unit
) {
    // Fades in over 160 ms and out over 120 ms. When visible turns false, the content stays
    // composed until the exit fade ends.
    AnimatedVisibility(
        visible = visible,
        modifier = Modifier.fillMaxSize().padding(bottom = bottomPadding),
        enter = fadeIn(tween(160)),
        exit = fadeOut(tween(120))
    ) {
        // BoxWithConstraints exposes the height left after the bottom padding, so the panel can be
        // capped against it.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The cap of maxHeight minus 24 dp keeps a gap above the panel. For example, 600 dp of
            // space gives a panel at most 576 dp tall, and a shorter list lets it shrink to fit.
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = maxHeight - 24.dp)
                    .border(1.dp, Color.White.copy(alpha = 0.60f), AppCorners.surface)
                    .background(Color(0xFFFFFBF7), AppCorners.surface)
                    .padding(horizontal = 12.dp, vertical = 10.dp)
            ) {
                // Called in the Column's scope so the list inside can claim the leftover height
                // with weight.
                CategoryTierContent(
                    major, categories, selectedCategory, loading, error, tierState,
                    onCategorySelect, onRetry
                )
            }
        }
    }
}

/**
 * Builds the panel body from the all-categories row, a caption with a refresh control, and a lazy
 * list of categories. The list is tiered when the tier snapshot has an entry for the major's
 * channel, and falls back to the flat catalogue otherwise.
 */
@Composable
private fun ColumnScope.CategoryTierContent(
    major: RealDiscoveryMajor,
    categories: List<Category>,
    selectedCategory: Category?,
    loading: Boolean,
    error: String?,
    tierState: DiscoveryCategoryState,
    onCategorySelect: (Category?) -> Unit,
    onRetry: () -> Unit
) {
    val snapshot = tierState.snapshot
    // Null when no snapshot has loaded yet and also when the snapshot has no entry for this
    // channel. Either case switches the list below to the catalogue fallback.
    val tiers = snapshot?.channels?.get(major.channel)

    // 「全部分类」= 不筛除任何类别
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(AppCorners.control)
            .background(if (selectedCategory == null) AppPalette.controlContainer else Color.White.copy(alpha = 0.35f))
            .border(1.dp, if (selectedCategory == null) CategoryAccent else Color(0xFFE7E7E7), AppCorners.control)
            .clickable(role = Role.RadioButton) { onCategorySelect(null) }
            .semantics { selected = selectedCategory == null }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Passing null picks the all-categories artwork, the only branch of categoryOutlineArtwork
        // that is reached with a null code.
        Image(
            painter = painterResource(categoryOutlineArtwork(null)),
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            contentScale = ContentScale.Fit,
            colorFilter = CategoryArtworkTransparency
        )
        Spacer(Modifier.width(12.dp))
        // Weight 1 lets the label take the free width, which pushes the check badge to the row's
        // end.
        Text(
            "全部分类",
            color = CategoryInk,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f)
        )
        // The badge marks the cleared filter, in step with the selected semantics set on the row.
        if (selectedCategory == null) {
            Icon(
                Icons.Default.Check,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier
                    .size(26.dp)
                    .background(CategoryAccent, CircleShape)
                    .padding(4.dp)
            )
        }
    }

    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The tier error takes precedence, so a failed refresh keeps its message even while a new
        // load runs. Only without an error do the loading, not-yet-fetched or normal captions
        // apply.
        val helper = tierState.error ?: when {
            tierState.loading -> "正在更新分类热度…"
            tiers == null -> "分类热度尚未获取"
            else -> "按近7天作品热度 · 每日更新"
        }
        Text(
            helper,
            color = AppPalette.textSecondary,
            fontSize = 12.sp,
            lineHeight = 17.sp,
            modifier = Modifier.weight(1f)
        )
        // The spinner sits in a 40 dp box, the same size as the refresh button, so the caption
        // keeps its width when the two swap.
        if (tierState.loading) {
            Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(16.dp), color = CategoryAccent, strokeWidth = 2.dp)
            }
        } else {
            // The button calls onRetry directly. It is replaced by the spinner whenever
            // tierState.loading is true.
            IconButton(onClick = onRetry, modifier = Modifier.size(40.dp)) { Text("刷新") }
        }
    }
    // Keying on major discards the list's remembered state, including scroll position, whenever
    // the major section changes, so a new section opens at the top.
    key(major) {
        // weight with fill = false lets the list use at most the height left in the capped Column,
        // and shrink to its content when that is shorter.
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f, fill = false)) {
            // 窄屏或大字号时退化为单列
            val compact = maxWidth < 310.dp || LocalDensity.current.fontScale > 1.35f
            // For example, at 300 dp wide, or at 360 dp with a font scale of 1.5, compact is true
            // and each row holds one category. At 360 dp and a font scale of 1.0, rows hold two.
            val columns = if (compact) 1 else 2
            LazyColumn(
                Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 14.dp)
            ) {
                // Each tier adds a heading item, its category rows, and a placeholder when it has
                // no categories.
                if (tiers != null) {
                    tiers.forEach { tier ->
                        item(key = "heading-${tier.key}") { CategoryTierHeaderItem(tier)(this) }
                        // For example, five categories in two columns chunk into rows of 2, 2 and
                        // 1. CategoryTierRow pads the short last row.
                        val tierRows = tier.categories.chunked(columns)
                        // Lazy list keys must be unique. Prefixing the tier key lets one category
                        // appear in two tiers. The first id of each row must still be unique
                        // within a tier. `chunked` never yields an empty row, so `first()` always
                        // has an element.
                        // Each row takes its work counts from the loaded catalogue.
                        items(
                            tierRows.size,
                            key = { index -> "${tier.key}-${tierRows[index].first().id}" },
                        ) { index -> CategoryTierNestedItemsContent(tierRows, columns, selectedCategory, onCategorySelect, categories)(this, index) }
                        // An empty tier chunks into zero rows, so without this item its heading
                        // would stand alone.
                        if (tier.categories.isEmpty()) {
                            item(key = "empty-${tier.key}") {
                                Text(
                                    "暂无作品", color = CategoryLabel, fontSize = 13.sp,
                                    modifier = Modifier.padding(start = 2.dp, top = 6.dp, bottom = 10.dp)
                                )
                            }
                        }
                    }
                } else {
                    // 热度获取前的本地兜底列表
                    item(key = "unranked") {
                        Text(
                            "全部分类",
                            color = CategoryInk,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(top = 14.dp, bottom = 6.dp)
                        )
                    }
                    // Fallback rows are keyed by their first category id alone, with no prefix, so
                    // keys stay unique only while ids are distinct across the catalogue.
                    val catalogueRows = categories.chunked(columns)
                    items(
                        catalogueRows.size,
                        key = { index -> catalogueRows[index].first().id },
                    ) { index -> CategoryTierItemsContent(catalogueRows, columns, selectedCategory, onCategorySelect)(this, index) }
                    // The status line appears only when the catalogue is empty.
                    if (categories.isEmpty()) {
                        // The status item gets the catalogue's loading and error flags, not those
                        // of tierState.
                        item(key = "catalogue-status") { CategoryTierStatusItem(loading, error)(this) }
                    }
                }
            }
        }
    }
}

/**
 * Draws one row of cells separated by thin vertical rules, with a hairline divider under the row.
 * Every cell and every padding spacer has equal weight, so cells line up in columns across rows
 * even when a row is short.
 */
@Composable
internal fun CategoryTierRow(
    row: List<Category>,
    columns: Int,
    selectedCategory: Category?,
    onCategorySelect: (Category) -> Unit
) {
    Column {
        // IntrinsicSize.Min 让格间竖线随最高的格子拉伸
        Row(
            Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
        ) {
            // Vertical rules go only before cells after the first, so a row of n cells gets n − 1
            // rules.
            row.forEachIndexed { index, category ->
                if (index > 0) {
                    // fillMaxHeight works because the Row's intrinsic minimum height gives it a
                    // definite height. The vertical padding shortens each rule by 8 dp at both
                    // ends.
                    Box(Modifier.width(1.dp).fillMaxHeight().padding(vertical = 8.dp).background(Color(0xFFEDEDED)))
                }
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // Selection is matched by id rather than by object equality, so a different
                    // Category instance with the same id still highlights.
                    CategoryListItem(category, selectedCategory?.id == category.id, { onCategorySelect(category) })
                }
            }

            // 末行不足一整行时用空位补齐
            repeat(columns - row.size) {
                // For example, two columns and a one-cell last row add one spacer of weight 1, so
                // that cell keeps half the width instead of stretching across. If row.size
                // exceeded columns, the count would be negative and repeat would add nothing.
                Spacer(Modifier.weight(1f))
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFEDEDED))
    }
}

/**
 * Draws one tappable category cell with artwork, the name and an optional work count. It is
 * highlighted and reported to accessibility as selected when selected is true.
 */
@Composable
private fun CategoryListItem(
    category: Category,
    selected: Boolean,
    onClick: () -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp)
            .clip(AppCorners.control)
            .background(if (selected) Color(0xFFE9EBEF) else Color.Transparent)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .semantics { this.selected = selected }
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The artwork is looked up by category code, and codes without their own drawable get the
        // other-category image.
        Image(
            painter = painterResource(categoryOutlineArtwork(category.code)),
            contentDescription = null,
            modifier = Modifier.size(30.dp),
            contentScale = ContentScale.Fit,
            colorFilter = CategoryArtworkTransparency
        )
        Spacer(Modifier.width(8.dp))
        // The count is appended in full-width parentheses only when workCount is non-null. A name
        // "Racing" with count 12 reads "Racing（12）", and with a null count orEmpty leaves just the
        // name.
        Text(
            "${category.name}${category.workCount?.let { "（$it）" }.orEmpty()}",
            color = if (selected) CategoryAccent else CategoryLabel,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            lineHeight = 20.sp,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * Internal colours shared with the rest of the module, so other code can match the panel's accent,
 * heading ink and label colours.
 */
internal val CategoryAccent = Color(0xFFFF7900)
internal val CategoryInk = Color(0xFF24262B)
internal val CategoryLabel = Color(0xFF454545)

/**
 * The lazy delegate builds the vector once, on first access, and reuses it afterwards. The 24 by
 * 24 viewport matches the 24 dp default size, so one path unit draws as one dp at that size.
 */
val DiscoveryPlanetVector: ImageVector by lazy {
    ImageVector.Builder(
        name = "DiscoveryPlanet",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).apply {
        // The first path is stroke-only, since its fill is null, and uses rounded caps and joins.
        // Each moveTo starts a separate open curve instead of one closed outline.
        addPath(
            pathData = PathBuilder().apply {
                moveTo(5.3f, 10.1f); curveTo(5.9f, 6.7f, 8.2f, 4.8f, 11.6f, 4.8f); curveTo(15.5f, 4.8f, 18.5f, 7.9f, 18.5f, 11.7f)
                moveTo(17.7f, 16.7f); curveTo(15.7f, 20.5f, 9.1f, 21.4f, 6.3f, 16.1f)
                moveTo(5.1f, 8.8f); curveTo(-3.8f, 6.4f, 3.4f, 13.2f, 12.3f, 15.7f)
                curveTo(24.5f, 19.2f, 25.6f, 15.5f, 20.2f, 12.7f)
            }.nodes,
            fill = null,
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.75f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        )
        // The second path is a filled, closed polygon of eight points around (20.5, 4). Its tips
        // reach 1.5 and 6.5 vertically and 18 and 23 horizontally, with the inner corners close to
        // the centre, forming a four-pointed spark.
        addPath(
            pathData = PathBuilder().apply {
                moveTo(20.5f, 1.5f); lineTo(21.2f, 3.2f); lineTo(23f, 4f); lineTo(21.2f, 4.7f)
                lineTo(20.5f, 6.5f); lineTo(19.8f, 4.7f); lineTo(18f, 4f); lineTo(19.8f, 3.2f); close()
            }.nodes,
            fill = SolidColor(Color.Black)
        )
    }.build()
}

// 反转 alpha：线稿的透明底变为不透明，线条处变透明
private val CategoryArtworkTransparency = ColorFilter.colorMatrix(
    ColorMatrix(floatArrayOf(
        1f, 0f, 0f, 0f, 0f,
        0f, 1f, 0f, 0f, 0f,
        0f, 0f, 1f, 0f, 0f,
        0f, 0f, 0f, -1f, 255f
    ))
)

/**
 * Maps a category code to its outline drawable. The code is lowercased before matching, so
 * "GAME-RPG" and "game-rpg" give the same image, and any code not listed falls to
 * category_outline_other.
 */
fun categoryOutlineArtwork(code: String?): DrawableResource = when (code?.lowercase()) {
    // This branch is taken only when code itself is null, because lowercase never returns null.
    null -> Res.drawable.category_outline_all
    "game-action" -> Res.drawable.category_outline_game_action
    "game-fighting" -> Res.drawable.category_outline_game_fighting
    "game-platformer" -> Res.drawable.category_outline_game_platformer
    "game-shooter" -> Res.drawable.category_outline_game_shooter
    "game-sandbox" -> Res.drawable.category_outline_game_sandbox
    "game-sports" -> Res.drawable.category_outline_game_sports
    "game-racing" -> Res.drawable.category_outline_game_racing
    "game-rpg" -> Res.drawable.category_outline_game_rpg
    "game-text" -> Res.drawable.category_outline_game_text
    "game-strategy" -> Res.drawable.category_outline_game_strategy
    "game-tower-defense" -> Res.drawable.category_outline_game_tower_defense
    "game-simulation" -> Res.drawable.category_outline_game_simulation
    "game-idle" -> Res.drawable.category_outline_game_idle
    "game-casual" -> Res.drawable.category_outline_game_casual
    "game-puzzle" -> Res.drawable.category_outline_game_puzzle
    "game-board" -> Res.drawable.category_outline_game_board
    "game-card" -> Res.drawable.category_outline_game_card
    "game-match3" -> Res.drawable.category_outline_game_match3
    "game-arcade" -> Res.drawable.category_outline_game_arcade
    "game-roguelike" -> Res.drawable.category_outline_game_roguelike
    "game-rhythm" -> Res.drawable.category_outline_game_rhythm
    "game-party" -> Res.drawable.category_outline_game_party
    "game-farm" -> Res.drawable.category_outline_game_farm
    "game-io" -> Res.drawable.category_outline_game_io
    "game-other" -> Res.drawable.category_outline_game_other
    "health" -> Res.drawable.category_outline_health
    "interact" -> Res.drawable.category_outline_interact
    "dev" -> Res.drawable.category_outline_dev
    "productivity" -> Res.drawable.category_outline_productivity
    "education" -> Res.drawable.category_outline_education
    "creative" -> Res.drawable.category_outline_creative
    "life" -> Res.drawable.category_outline_life
    "business" -> Res.drawable.category_outline_business
    "office" -> Res.drawable.category_outline_office
    else -> Res.drawable.category_outline_other
}
