/*
 * Shows the signed-in user's received likes as a paged list grouped by day, with category chips, a
 * total counter card and a dialog listing the people behind a grouped like. ReceivedLikesScreen
 * adapts the view model into two suspend loaders, and ReceivedLikesContent owns all paging state.
 * The initial load, load-more and a background resync all write the same rows, cursor and flags.
 * Each one checks an invalidationRevision counter after its suspend call, so a result that
 * finishes after a category change, refresh or dialog edit is dropped.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.obrivex.android.platform.ReceivedLike
import com.obrivex.android.platform.ReceivedLikeCounts
import com.obrivex.android.platform.ReceivedLikePeoplePage
import com.obrivex.android.platform.ReceivedLikesPage
import com.obrivex.android.platform.formatContentTime
import com.obrivex.android.platform.formatDateTime
import com.obrivex.android.platform.nowEpochMillis
import com.obrivex.android.platform.parseComplianceInstant
import com.obrivex.android.resources.Res
import com.obrivex.android.resources.received_likes_card
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource

/**
 * Shared text colours: ink for primary lines and muted for timestamps and excerpts.
 */
private val LikeInk = Color(0xFF101210)
internal val LikeMuted = Color(0xFF8B9098)

/**
 * Builds the day label used both as the list's group header and as its grouping key. Both dates
 * are normalised to slash form so they compare as plain strings. A date part that comes back empty
 * lands in the earlier bucket instead of forming its own header.
 */
internal fun receivedLikeDay(raw: String, now: Long = nowEpochMillis()): String {
    val visibleDate = formatContentTime(raw).substringBefore(' ').replace('-', '/')
    val today = formatDateTime(now).substringBefore(' ').replace('-', '/')
    // portalShift is given the dash form and its result is converted back, so it matches the
    // slash-form strings compared below.
    val yesterday = portalShift(today.replace('/', '-'), -1).replace('-', '/')
    return when (visibleDate) {
        today -> "今天"
        yesterday -> "昨天"
        "" -> "更早"
        else -> visibleDate
    }
}

/**
 * Gives a relative time for recent likes and falls back to the formatted timestamp otherwise. For
 * example, an elapsed time of 150_000 ms gives "2分钟前" by integer division. If 5_400_000 ms have
 * elapsed and the like is still dated today, it gives "1小时前".
 */
internal fun receivedLikeTime(raw: String, now: Long = nowEpochMillis()): String {
    // An unparseable timestamp skips the relative forms and is shown as formatted text.
    val time = parseComplianceInstant(raw) ?: return formatContentTime(raw)
    // A timestamp later than now clamps to zero and so reads as "just now" instead of a negative
    // number of minutes.
    val elapsed = (now - time).coerceAtLeast(0)
    return when {
        elapsed < 60_000L -> "刚刚"
        elapsed < 3_600_000L -> "${elapsed / 60_000L}分钟前"
        // The same now is passed so the "today" test agrees with the elapsed time computed above.
        receivedLikeDay(raw, now) == "今天" -> "${elapsed / 3_600_000L}小时前"
        else -> formatContentTime(raw)
    }
}

/** 自己收到的点赞。 */
@Composable
fun ReceivedLikesScreen(
    vm: AppViewModel,
    onBack: () -> Unit,
    onOpen: (ReceivedLike) -> Unit,
    onAuthor: (String) -> Unit,
    bottomInset: Dp,
) {
    // Counts from the view model are only a fallback, because the content prefers the counts
    // returned with each loaded page.
    val counts by vm.receivedLikeCounts.collectAsState()
    // The loader lambdas are remembered per vm, so the same instances are passed across
    // recompositions while vm stays unchanged.
    ReceivedLikesContent(
        counts = counts,
        load = remember(vm) { { category, cursor -> vm.receivedLikes(category, cursor) } },
        loadPeople = remember(vm) {
            { category, cursor -> vm.receivedLikePeople(category, cursor) }
        },
        onBack = onBack,
        onOpen = onOpen,
        onAuthor = onAuthor,
        bottomInset = bottomInset,
    )
}

/**
 * Holds the paging state for one category at a time. The loaders take a category key and an
 * optional cursor, where null means the first page. The default loadPeople always throws, so the
 * people dialog shows its failure path unless a loader is supplied.
 */
@Composable
internal fun ReceivedLikesContent(
    counts: ReceivedLikeCounts?,
    load: suspend (String, String?) -> ReceivedLikesPage,
    onBack: () -> Unit,
    onOpen: (ReceivedLike) -> Unit,
    onAuthor: (String) -> Unit,
    bottomInset: Dp,
    loadPeople: suspend (String, String?) -> ReceivedLikePeoplePage = { _, _ ->
        error("点赞者暂时无法加载")
    },
) {
    // Category keys are the chip keys below and are passed unchanged to load.
    var category by remember { mutableStateOf("ALL") }
    // Bumping refresh resets every state keyed on it, which restarts the first-page load.
    var refresh by remember { mutableIntStateOf(0) }
    // Generation counter: every async write is applied only if this value has not changed since
    // the request began.
    var invalidationRevision by remember { mutableIntStateOf(0) }
    // Keyed on category and refresh, so switching chips or retrying starts from an empty list with
    // no cursor, loading true and no error.
    var rows by remember(category, refresh) { mutableStateOf<List<ReceivedLike>>(emptyList()) }
    var cursor by remember(category, refresh) { mutableStateOf<String?>(null) }
    var more by remember(category, refresh) { mutableStateOf(false) }
    var loading by remember(category, refresh) { mutableStateOf(true) }
    var error by remember(category, refresh) { mutableStateOf<String?>(null) }
    var showRule by remember { mutableStateOf(false) }
    // Not keyed, so after a category switch the last received counts stay visible until the new
    // page replaces them.
    var freshCounts by remember { mutableStateOf<ReceivedLikeCounts?>(null) }
    // Also reset by category or refresh, which closes any open people dialog.
    var activePeopleGroup by remember(category, refresh) { mutableStateOf<ReceivedLike?>(null) }
    // Keyed on the group id, so each opened group starts out unchanged.
    var peopleChanged by remember(activePeopleGroup?.id) { mutableStateOf(false) }
    val displayCounts = freshCounts ?: counts
    val scope = rememberCoroutineScope()
    val chipScroll = rememberScrollState()

    // 静默同步：从头重新拉取，直到覆盖当前已显示的行数；期间若有新请求、正在加载或打开了点赞者弹窗则丢弃结果。
    LiveStateSync(category to refresh, !loading && activePeopleGroup == null) {
        // The generation is captured before any suspend call so the final write can tell whether a
        // newer request began meanwhile.
        val generation = invalidationRevision
        val merged = mutableListOf<ReceivedLike>()
        var requested: String? = null
        // Refetches from the first page until it covers at least as many rows as are shown. For
        // example, with 45 rows and 20 per page it stops after the third page at 60 items.
        do {
            val page = load(category, requested)
            merged += page.items
            val completedCursor = page.nextCursor
            // A cursor equal to the one just requested ends the loop, so a server that keeps
            // returning the same cursor cannot spin forever. maxOf(1, …) makes an empty list still
            // fetch one page.
            if (!page.hasMore || completedCursor == null || completedCursor == requested ||
                merged.size >= maxOf(1, rows.size)
            ) {
                // Rechecked after the suspending loads, because the user may have switched
                // category, started a load or opened the dialog while they ran.
                if (generation == invalidationRevision && !loading && activePeopleGroup == null) {
                    freshCounts = page.counts
                    // Items can shift between pages while refetching, so duplicates by id are
                    // removed before replacing the list.
                    rows = merged.distinctBy { it.id }
                    cursor = completedCursor
                    more = page.hasMore
                }
                break
            }
            requested = completedCursor
        } while (true)
    }

    // First-page load for the current category and refresh. Incrementing first invalidates any
    // load-more or resync still running for the previous key.
    LaunchedEffect(category, refresh) {
        invalidationRevision++
        val generation = invalidationRevision
        try {
            val page = load(category, null)
            if (generation == invalidationRevision) {
                freshCounts = page.counts
                rows = page.items
                cursor = page.nextCursor
                more = page.hasMore
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so leaving this key, which cancels the effect, is never
            // shown as a load error.
            throw e
        } catch (e: Exception) {
            if (generation == invalidationRevision) error = "暂时无法获取获赞记录，请稍后重试。"
        } finally {
            // Only the current generation clears loading, because a newer request owns the flag
            // otherwise.
            if (generation == invalidationRevision) loading = false
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Color.White) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            // Content is capped at 760 dp and centred by the Box. It uses the navigation bar inset
            // when no bottom inset is given, and the caller's inset otherwise.
            Column(
                Modifier
                    .widthIn(max = 760.dp)
                    .fillMaxSize()
                    .statusBarsPadding()
                    .then(if (bottomInset == 0.dp) Modifier.navigationBarsPadding() else Modifier.padding(bottom = bottomInset)),
            ) {
                Row(
                    Modifier.fillMaxWidth().padding(start = 4.dp, end = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AppBackButton(onBack)
                    Text("获赞", color = LikeInk, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = { showRule = true }, shape = AppCorners.control) { Text("信息") }
                }
                // Wrapping the list in a key gives each category or refresh a fresh LazyColumn, so
                // scrolling starts back at the top.
                key(category, refresh) {
                    LazyColumn(
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        contentPadding = PaddingValues(bottom = 24.dp),
                    ) {
                        // A null total renders as a dash inside the card.
                        item("summary") { ReceivedLikesCard(likeCount = displayCounts?.total) }
                        item("filters") {
                            Row(
                                Modifier.horizontalScroll(chipScroll).padding(top = 14.dp, bottom = 4.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // The first value of each option is the category key sent to load.
                                listOf(
                                    FilterOption("ALL", "全部"),
                                    FilterOption("POST", "帖子点赞"),
                                    FilterOption("APP", "软件点赞"),
                                    FilterOption("COMMENT", "评论点赞"),
                                ).forEach { item ->
                                    FilterChip(
                                        selected = category == item.key,
                                        onClick = { if (category != item.key) { invalidationRevision++; category = item.key } },
                                        label = { Text(item.label) },
                                    )
                                }
                            }
                        }
                        // groupBy keeps first-seen order and yields one entry per label, so each
                        // "day-…" item key is unique. Rows with the same label are merged into one
                        // group even when they are not adjacent.
                        rows.groupBy { receivedLikeDay(it.createdAt) }.forEach { (day, items) ->
                            item("day-$day") { DayHeaderItem(day)(this) }
                            items(items, key = { it.id }) { like ->
                                ReceivedLikeRow(
                                    like = like,
                                    onOpen = { onOpen(like) },
                                    onAuthor = { onAuthor(like.actorId) },
                                    onMoreLikers = { activePeopleGroup = like },
                                )
                            }
                        }
                        // At most one footer appears: loading, error, empty or more. Only the
                        // error footer can appear alongside loading.
                        if (loading) item("loading") { LoadingItem() }
                        // Retry bumps refresh, which clears rows and reloads from the first page.
                        error?.let { message -> item("error") { ErrorItem(message) { refresh++ } } }
                        if (!loading && error == null && rows.isEmpty()) item("empty") { EmptyItem(category) { refresh++ } }
                        if (!loading && error == null && rows.isNotEmpty()) item("more") {
                            LoadMoreItem(
                                loading = { loading }, cursor = { cursor.orEmpty() }, scope = scope, load = load, counts = freshCounts,
                                category = { category }, rows = { rows }, hasMore = { more }, requestGeneration = { invalidationRevision },
                                refresh = { refresh }, setLoading = { loading = it }, setRows = { rows = it }, setCursor = { cursor = it },
                                setHasMore = { more = it }, setError = { error = it }, setRequestGeneration = { invalidationRevision = it },
                                setRefresh = { refresh = it }, setCounts = { freshCounts = it },
                            )
                        }
                    }
                }
            }
        }
    }
    // 关闭点赞者弹窗；弹窗内有改动时作废进行中的请求并重新加载。
    fun closePeople() {
        // The change flag is captured before the group is cleared, since it belongs to the group
        // being closed.
        val shouldRefresh = peopleChanged
        activePeopleGroup = null
        if (shouldRefresh) {
            // Invalidates in-flight sync and load-more results, then restarts the list so edits
            // made in the dialog are shown.
            invalidationRevision++
            refresh++
        }
    }
    // The key makes each group's dialog start with fresh state.
    activePeopleGroup?.let { group ->
        key(group.id) {
            ReceivedLikePeopleDialog(
                group,
                loadPeople,
                ::closePeople,
                { id ->
                    closePeople()
                    // Closing first lets any pending refresh start before navigating to the
                    // author.
                    onAuthor(id)
                },
                { peopleChanged = true },
            )
        }
    }
    // Static info dialog opened by the header's "信息" button.
    if (showRule) AlertDialog(
        onDismissRequest = { showRule = false },
        confirmButton = { TextButton(onClick = { showRule = false }, shape = AppCorners.control) { Text("知道了") } },
        title = { Text("获赞说明") },
        text = { Text("这里展示你的作品、帖子和评论收到的点赞。") },
    )
}

/** A category chip: the key sent to load and its label. */
private class FilterOption(val key: String, val label: String)

@Composable
private fun LoadingItem() {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 2.dp)
    }
}

@Composable
private fun ErrorItem(error: String?, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 26.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("获赞记录暂时无法加载", color = LikeInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        // A null error still renders this line as empty text rather than dropping it.
        Text(error ?: "", modifier = Modifier.padding(top = 8.dp), color = LikeMuted, fontSize = 13.sp)
        // Each tap only bumps the counter, so anything keyed on refresh sees a new value even
        // when a retry fails with the same error.
        TextButton(onClick = onRetry, shape = AppCorners.control) { Text("重新加载") }
    }
}

@Composable
private fun EmptyItem(category: String, onRefresh: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 26.dp, vertical = 44.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null contentDescription keeps accessibility services from announcing the icon; the
        // title text below carries the meaning.
        Icon(
            CommunitySocialIcons.thumbOutline,
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = Color(0xFFE9BE86)
        )
        // Only the exact value "ALL" selects the general message; any other category,
        // including an unrecognised one, gets the per-category wording.
        Text(
            if (category == "ALL") "还没有收到喜欢" else "这类内容还没有获赞",
            modifier = Modifier.padding(top = 14.dp),
            color = LikeInk,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            "每一份喜欢，都会在这里留下记录。",
            modifier = Modifier.padding(top = 8.dp),
            color = LikeMuted,
            fontSize = 13.sp
        )
        // Each tap changes the counter's value, so anything keyed on refresh sees an update
        // even when the list is still empty afterwards.
        TextButton(onClick = onRefresh, shape = AppCorners.control) { Text("刷新") }
    }
}

/** The label of the list's next-page button. */
@Composable
internal fun loadMoreLabel() {
    Text("加载更多")
}

/** The label of the list's last button once no page remains: it loads the list again. */
@Composable
internal fun retryLabel() {
    Text("刷新")
}

/**
 * Summary card with the background image drawn behind the text. matchParentSize lets the text
 * column alone decide the card's height.
 */
@Composable
fun ReceivedLikesCard(likeCount: Long?, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(AppCorners.card),
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            painter = painterResource(Res.drawable.received_likes_card),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
        )
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 18.dp)) {
            Text("收到的喜欢", color = Color(0xFF705331), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Row(verticalAlignment = Alignment.Bottom) {
                // A null count shows a dash instead of zero.
                Text(likeCount?.let { formatInteractionCount(it) } ?: "—", fontSize = 48.sp, lineHeight = 58.sp, fontWeight = FontWeight.Bold, color = Color.Black)
                Text("累计获赞", color = Color(0xFF705331), fontSize = 14.sp, modifier = Modifier.padding(start = 10.dp, bottom = 9.dp))
            }
            Text("每一份喜欢，都来自你的创作。", color = Color(0xFF705331), fontSize = 13.sp, lineHeight = 20.sp, modifier = Modifier.padding(top = 6.dp))
        }
    }
}

/**
 * One like entry followed by a divider. Tapping the avatar or name calls onAuthor, tapping the "等
 * N 人" label opens the likers dialog, and tapping the grey content block calls onOpen.
 */
@Composable
internal fun ReceivedLikeRow(
    like: ReceivedLike,
    onOpen: () -> Unit,
    onAuthor: () -> Unit,
    onMoreLikers: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier
                .size(48.dp)
                .clip(CircleShape)
                .clickable(onClick = onAuthor),
            contentAlignment = Alignment.TopStart,
        ) {
            // A blank avatar URL falls back to the default avatar, which keeps the same
            // description.
            if (like.actorAvatarUrl.isBlank()) {
                DefaultUserAvatar(Modifier.fillMaxSize(), "查看点赞者主页")
            } else {
                AsyncImage(
                    like.actorAvatarUrl,
                    "查看点赞者主页",
                    Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name may shrink and ellipsize (fill = false) so the "等 N 人" label beside it
                // stays visible.
                Text(
                    like.actorName.takeIf(String::isNotBlank) ?: "Lumora 用户",
                    color = LikeInk,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .clickable(onClick = onAuthor)
                        .padding(vertical = 2.dp),
                )
                // The label appears only when the group holds more than one like. The minimum
                // height enlarges the tap target.
                if (like.likeCount > 1L) Text(
                    "等 ${formatInteractionCount(like.likeCount)} 人",
                    color = LikeInk,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clip(AppCorners.control)
                        .clickable(onClick = onMoreLikers)
                        .heightIn(min = 36.dp)
                        .padding(start = 6.dp, top = 7.dp, end = 8.dp, bottom = 7.dp),
                )
            }
            // Every type other than APP and POST is described as a comment.
            Text("赞了你的" + when (like.type) { "APP" -> "作品"; "POST" -> "帖子"; else -> "评论" }, color = LikeInk, fontSize = 15.sp, lineHeight = 23.sp)
            // Grouped likes add this time's like count after the relative time.
            Text(
                receivedLikeTime(like.createdAt) +
                    if (like.likeCount > 1L) " · 本次收到 ${formatInteractionCount(like.likeCount)} 个赞" else "",
                color = LikeMuted,
                fontSize = 12.sp,
                lineHeight = 19.sp,
            )
            Row(
                Modifier
                    .padding(top = 12.dp)
                    .fillMaxWidth()
                    .clip(AppCorners.card)
                    .background(Color(0xFFF6F6F7))
                    .clickable(onClick = onOpen)
                    .padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A thumbnail is drawn only for APP items that have an icon URL.
                if (like.type == "APP" && like.iconUrl.isNotBlank()) AsyncImage(
                    like.iconUrl,
                    null,
                    Modifier.size(44.dp).clip(AppCorners.card),
                    contentScale = ContentScale.Crop,
                )
                // APP items use a heart and all other types use the thumb icon.
                Icon(if (like.type == "APP") Icons.Default.Favorite else CommunitySocialIcons.thumbFilled, null, Modifier.size(20.dp), tint = Color(0xFFFF4E3B))
                Column(Modifier.weight(1f)) {
                    Text(like.title, color = LikeInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis, lineHeight = 20.sp)
                    // Comment excerpts get the "original content" prefix, and a blank excerpt
                    // hides the line.
                    if (like.excerpt.isNotBlank()) Text(
                        if (like.type == "COMMENT") "原内容：${like.excerpt}" else like.excerpt,
                        color = LikeMuted,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
    // The divider sits below every row, including the last one.
    HorizontalDivider(Modifier.padding(horizontal = 18.dp), color = Color(0xFFE9E9ED))
}
