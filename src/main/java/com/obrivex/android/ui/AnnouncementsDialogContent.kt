/*
 * Renders the body of an announcements dialog: a gradient header with title, close button and an
 * optional preview label, then exactly one of four views: loading spinner, error with retry, a
 * single announcement's detail, or the paged list. All state is hoisted into MutableState holders
 * passed by the caller. This composable reads them to pick a view and writes them only from click
 * handlers, so moving between views means mutating detail, selected, showHistory, retry or page.
 * Actions beyond local state (close, acknowledge, reload) go to AnnouncementInbox.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.foundation.layout.fillMaxHeight
import java.util.concurrent.CancellationException
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.DEFAULT_WEB_ORIGIN
import com.obrivex.android.platform.OfficialAnnouncement

/**
 * Apart from inbox, every input is a caller-owned holder, so the caller's holders decide what
 * survives recomposition and what each click's write actually changes.
 */
@Composable
internal fun AnnouncementsDialogContent(
    listState: LazyListState,
    selected: MutableState<String?>,
    inbox: AnnouncementInbox,
    previewLabel: String?,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    retry: MutableIntState,
    detail: MutableState<OfficialAnnouncement?>,
    detailState: LazyListState,
    showHistory: MutableState<Boolean>,
    receiptError: MutableState<Boolean>,
    items: MutableState<List<OfficialAnnouncement>>,
    page: MutableIntState,
) {
    Column {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Brush.horizontalGradient(listOf(AppPalette.controlContainer, Color.White)))
                    .padding(start = 22.dp, top = 14.dp, end = 10.dp, bottom = 20.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Surface(shape = AppCorners.card, color = AppPalette.controlContainer) {
                        Icon(Icons.Outlined.Info, contentDescription = null, tint = AnnouncementOrange,
                            modifier = Modifier.padding(9.dp).size(18.dp))
                    }
                    // weight(1f) gives the title column all leftover row width, which keeps the
                    // close button pinned to the end edge.
                    Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                        Text("官方公告", color = AnnouncementInk, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                        Text("WOVOON  /  NEWS", color = AnnouncementMuted, fontSize = 10.sp, letterSpacing = 1.sp)
                    }
                    // Closing only calls inbox.close(); no holder passed in here is reset by this
                    // handler.
                    IconButton(onClick = { inbox.close() }) {
                        Icon(Icons.Outlined.Close, contentDescription = "关闭", tint = AnnouncementMuted)
                    }
                }
                // The label line exists only when previewLabel is non-null; an empty string still
                // occupies space because of its 12dp top padding.
                previewLabel?.let {
                    Text(
                        it,
                        modifier = Modifier.padding(top = 12.dp),
                        color = AnnouncementOrange,
                        fontSize = 12.sp,
                    )
                }
            }
            // Branches are tested in priority order, so loading hides everything, then a non-null
            // error wins. A non-null detail is shown only when loading is false and error is null,
            // and the list appears only when all three are unset.
            if (loading.value) {
                Box(Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(28.dp), color = AnnouncementOrange, strokeWidth = 2.dp)
                }
            } else if (error.value != null) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("公告暂时未能加载", color = AnnouncementInk, fontWeight = FontWeight.Bold)
                    Text(error.value.orEmpty(), modifier = Modifier.padding(vertical = 12.dp), color = AnnouncementMuted, fontSize = 13.sp)
                    // Retrying only bumps the counter, e.g. 0 to 1. Whatever observes retry must
                    // react to the new value to load again.
                    TextButton(onClick = { retry.intValue++ }, shape = AppCorners.control) { Text("重新加载") }
                }
            } else if (detail.value != null) {
                // detail.value is read once more into current, giving the item lambdas and the
                // acknowledge handler a fixed non-null announcement.
                detail.value?.let { current ->
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    state = detailState,
                    contentPadding = PaddingValues(horizontal = 24.dp, vertical = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    item { AnnouncementHeader(current) }
                    item { AnnouncementBody(current) }
                    item { HorizontalDivider(color = AppPalette.divider) }
                    item { AnnouncementMeta(current) }
                    // Skip the link when it only points back to this announcement's own web page
                    val resolved = safeCommunityUrl(current.targetUrl)
                        ?.takeIf { it != "$DEFAULT_WEB_ORIGIN/announcements/${current.id}" }
                    // A link item is added only when a URL passes both safeCommunityUrl and the
                    // self-page filter. Otherwise the detail list ends at the meta block.
                    resolved?.let { url -> item { AnnouncementLink(url) } }
                }
                Column(
                    modifier = Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, top = 0.dp, bottom = 12.dp),
                ) {
                    // receiptError is set only by a failed acknowledge below; nothing in this
                    // composable clears it, so the message stays until the caller resets it.
                    if (receiptError.value) {
                        Text("已读状态保存失败，请重试", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                    }
                    Button(
                        onClick = {
                            try {
                                // Any Exception from acknowledge is swallowed into the
                                // receiptError flag rather than escaping the click handler.
                                inbox.acknowledge(current)
                            } catch (_: Exception) {
                                receiptError.value = true
                            }
                        },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        shape = AppCorners.control,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = AnnouncementOrange,
                            contentColor = Color.White,
                        ),
                    ) {
                        Icon(Icons.Outlined.Check, contentDescription = "确认公告", modifier = Modifier.padding(end = 8.dp))
                        Text("我已阅读")
                    }
                    // Sets showHistory and clears selected in one handler; what appears next
                    // depends on how the caller reacts to those two holders.
                    TextButton(
                        onClick = { showHistory.value = true; selected.value = null },
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        shape = AppCorners.control,
                    ) { Text("查看往期公告") }
                }
                }
            } else {
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    state = listState,
                    contentPadding = PaddingValues(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // An empty list still renders one placeholder item, which receives page. The
                    // rows loop below then adds nothing.
                    if (items.value.isEmpty()) {
                        item { EmptyAnnouncements(page) }
                    }
                    // Rows are keyed by announcement id, so they keep their identity when a page
                    // is appended. Compose requires these keys to be unique within the list.
                    items(items.value, key = { it.id }) { item -> AnnouncementRow(item, selected, inbox) }
                    // The load-more footer appears once past the first page, or when the list
                    // holds exactly 20 entries, treating a full page as a sign more may follow.
                    // For example, page 0 with 20 items shows it, page 0 with 19 does not, and
                    // page 2 with 3 items still does.
                    if (page.intValue > 0 || items.value.size == 20) {
                        item { LoadMoreAnnouncements(page, items) }
                    }
                }
                // Refresh sits outside the LazyColumn, so scrolling never hides it. It asks the
                // inbox to reload instead of editing items directly.
                TextButton(
                    onClick = { inbox.reload() },
                    modifier = Modifier.align(Alignment.CenterHorizontally).padding(bottom = 10.dp),
                    shape = AppCorners.control,
                ) { Text("刷新") }
            }
    }
}

private val AnnouncementOrange = Color(0xFFFF7A1A)
private val AnnouncementInk = Color(0xFF1F232B)
private val AnnouncementMuted = Color(0xFF8A8F99)

/**
 * The announcements popup the shell shows while the inbox has a presentation: the announcement it
 * opened, else the latest one, and the history one page of 20 at a time.
 */
@Composable
internal fun AnnouncementsDialog(inbox: AnnouncementInbox) {
    val presentation = inbox.presentation ?: return
    val listState = rememberLazyListState()
    val detailState = rememberLazyListState()
    val selected = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val retry = remember { mutableIntStateOf(0) }
    val detail = remember { mutableStateOf(presentation.initialDetail) }
    val showHistory = remember { mutableStateOf(false) }
    val receiptError = remember { mutableStateOf(false) }
    val items = remember { mutableStateOf(emptyList<OfficialAnnouncement>()) }
    val page = remember { mutableIntStateOf(0) }
    // The page list: loaded again on retry, reload and paging. Without a preselected announcement
    // the latest one (first of page 0) opens until the history is asked for.
    LaunchedEffect(page.intValue, retry.intValue, inbox.reloads) {
        loading.value = true
        error.value = null
        try {
            items.value = inbox.source.page(page.intValue)
            if (page.intValue == 0) inbox.onEntryLoaded(items.value)
            if (!showHistory.value && detail.value == null && selected.value == null) detail.value = items.value.firstOrNull()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: "网络异常"
        }
        loading.value = false
    }
    // A picked row loads its announcement; going back to the history clears the detail.
    LaunchedEffect(selected.value, showHistory.value, retry.intValue) {
        val id = selected.value
        if (id == null) {
            if (showHistory.value) detail.value = null
            return@LaunchedEffect
        }
        loading.value = true
        error.value = null
        try {
            detail.value = inbox.source.detail(id)
            receiptError.value = false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: "网络异常"
        }
        loading.value = false
    }
    Dialog(onDismissRequest = inbox::close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.9f).fillMaxHeight(0.78f),
            shape = AppCorners.card,
            color = Color.White,
        ) {
            AnnouncementsDialogContent(
                listState, selected, inbox,
                if (detail.value != null && selected.value == null) "最新公告" else null,
                loading, error, retry, detail, detailState, showHistory, receiptError, items, page,
            )
        }
    }
}

@Composable
private fun AnnouncementHeader(item: OfficialAnnouncement) {
    Column {
        if (item.level.isNotBlank()) {
            Text(item.level, color = AnnouncementOrange, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        Text(item.title, color = AnnouncementInk, fontSize = 19.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun AnnouncementBody(item: OfficialAnnouncement) {
    val text = item.content.ifBlank { android.text.Html.fromHtml(item.contentHtml, android.text.Html.FROM_HTML_MODE_COMPACT).toString().trim() }
    Text(text, color = AnnouncementInk, fontSize = 15.sp, lineHeight = 23.sp)
}

@Composable
private fun AnnouncementMeta(item: OfficialAnnouncement) {
    Text("发布时间 ${item.publishAt.take(16).replace('T', ' ')}", color = AnnouncementMuted, fontSize = 12.sp)
}

@Composable
private fun AnnouncementLink(url: String) {
    val uriHandler = LocalUriHandler.current
    TextButton(onClick = { runCatching { uriHandler.openUri(url) } }, shape = AppCorners.control) { Text("查看详情") }
}

/** An empty first page says so; an empty later page offers the page before it. */
@Composable
private fun EmptyAnnouncements(page: MutableIntState) {
    Column(Modifier.fillMaxWidth().padding(vertical = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(if (page.intValue == 0) "暂无公告" else "没有更多公告了", color = AnnouncementMuted, fontSize = 13.sp)
        if (page.intValue > 0) {
            TextButton(onClick = { page.intValue-- }, shape = AppCorners.control) { Text("上一页") }
        }
    }
}

/** One history row; an unread announcement carries a dot. */
@Composable
private fun AnnouncementRow(item: OfficialAnnouncement, selected: MutableState<String?>, inbox: AnnouncementInbox) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable { selected.value = item.id }.padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (!inbox.receipts.isRead(item)) {
            Box(Modifier.padding(end = 8.dp).size(7.dp).background(AnnouncementOrange, CircleShape))
        }
        Column(Modifier.weight(1f)) {
            Text(item.title, color = AnnouncementInk, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            AnnouncementMeta(item)
        }
    }
}

/** Pages of 20: the previous page past the first, the next one after a full page. */
@Composable
private fun LoadMoreAnnouncements(page: MutableIntState, items: MutableState<List<OfficialAnnouncement>>) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        TextButton(onClick = { page.intValue-- }, enabled = page.intValue > 0, shape = AppCorners.control) { Text("上一页") }
        TextButton(onClick = { page.intValue++ }, enabled = items.value.size == 20, shape = AppCorners.control) { Text("下一页") }
    }
}
