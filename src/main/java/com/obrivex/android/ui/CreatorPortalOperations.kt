package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material3.Icon
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.Icons
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.obrivex.android.core.JsonValue
import kotlinx.coroutines.launch

fun count(row: JsonValue?, key: String): Long? = row.count(key)

/** A row's last change (updatedAt, else createdAt) as "yyyy-MM-dd HH:mm". */
fun updated(row: JsonValue?): String = text(row, "updatedAt").ifBlank { text(row, "createdAt") }.replace('T', ' ').take(16)

/** The income centre: WeChat payout settings and policy, balance, gifts, products, then the ledger or payouts a page at a time. */
@Composable
fun PortalEarnings(model: AppViewModel, revision: Int) {
    val creatorWeb = LocalCreatorWebAction.current
    // The records tab: null is the ledger.
    val expanded = rememberSaveable { mutableStateOf<String?>(null) }
    // The records page.
    val selectedTab = rememberSaveable { mutableIntStateOf(0) }
    val policy = portalResource(model, "/api/developer/earnings/wechat", revision)
    val enabled = flag(policy.data?.get("policy"), "enabled")
    val page = selectedTab.intValue
    val list = PortalEarningsListLambda(
        enabled = enabled,
        balance = portalResource(model, "/api/developer/earnings/balance", revision),
        earnings = portalResource(model, "/api/developer/earnings/ledger?page=$page", revision),
        creatorWeb = creatorWeb,
        settlements = policy,
        vm = model,
        revision = revision,
        refunds = portalResource(model, "/api/developer/earnings/ledger?type=REFUND&page=$page", revision),
        payouts = portalResource(model, if (enabled) "/api/developer/earnings/payouts?page=$page" else null, revision),
        products = portalResource(model, "/api/developer/earnings/products", revision),
        expanded = expanded,
        selectedTab = selectedTab,
        gifts = portalResource(model, "/api/developer/earnings/gifts", revision),
    )
    PortalPage("") { list(this) }
}

/** The records tab ("ledger", "payouts" or "refunds") kept in [tab], where null is the ledger. */
private class EarningsTab(private val tab: MutableState<String?>) : MutableState<String> {
    override var value: String
        get() = tab.value ?: "ledger"
        set(next) { tab.value = next.takeUnless { it == "ledger" } }
    override fun component1(): String = value
    override fun component2(): (String) -> Unit = { value = it }
}

/** The earnings page's items: payout settings, policy, balance, gifts, products, the record tabs, the shown records and their pager. */
internal fun portalEarningsItems(
    enabled: Boolean,
    balance: PortalResource,
    earnings: PortalResource,
    creatorWeb: (String) -> Unit,
    settlements: PortalResource,
    vm: AppViewModel,
    revision: Int,
    refunds: PortalResource,
    payouts: PortalResource,
    products: PortalResource,
    expanded: MutableState<String?>,
    selectedTab: MutableIntState,
    gifts: PortalResource,
    lazy: LazyListScope,
) = with(lazy) {
    val tab = EarningsTab(expanded)
    val records = when (tab.value) {
        "payouts" -> if (enabled) payouts else earnings
        "refunds" -> refunds
        else -> earnings
    }
    val shown = rows(records.data)
    item { with(PortalWechatPayoutItem(vm, revision)) { invoke() } }
    item { PortalPolicyItem(enabled, settlements)(this) }
    item { PortalEarningsBalanceItem(balance, enabled, creatorWeb)(this) }
    item { PortalGiftsItem(gifts)(this) }
    item { PortalProductsItem(products)(this) }
    item { PortalRecordsItem(enabled, tab, records)(this) }
    items(shown.size) { index -> PortalItemContent(shown, enabled, tab)(this, index) }
    item { PortalPagingItem(records, enabled, selectedTab, balance, tab)(this) }
}

/** Previous and next page around "page / total"; [page] counts from 0. */
@Composable
fun PortalPager(page: Int, totalPages: Int, onPage: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        TextButton({ onPage(page - 1) }, enabled = page > 0, shape = AppCorners.control) { Text("上一页") }
        PortalHint("${page + 1} / $totalPages")
        TextButton({ onPage(page + 1) }, enabled = page + 1 < totalPages, shape = AppCorners.control) { Text("下一页") }
    }
}

/** The payout policy card's body: whether withdrawals are open, under the policy's loading state. */
internal class PortalPolicyCard(
    private val enabled: Boolean,
    private val policy: PortalResource,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Text("提现", fontWeight = FontWeight.SemiBold)
        PortalResourceState(policy)
        if (policy.data != null) PortalHint(if (enabled) "已开放微信提现" else "暂未开放提现")
    }
}

/** Browses the collection [row] names. */
internal fun browseAction(row: JsonValue, browse: MutableState<String>): () -> Unit = { browse.value = text(row, "name") }

/** Asks to save the collection's drafted read and write rules at [itemPath]. */
internal fun saveRulesAction(
    row: JsonValue,
    itemPath: String,
    nextRead: String,
    nextWrite: String,
    refresh: () -> Unit,
    action: MutableState<ServiceAction?>,
): () -> Unit = {
    PortalCloudUpdatePermissionAction(row, itemPath, mutableStateOf(nextRead), mutableStateOf(nextWrite), refresh, action)()
}

/** Asks to delete the collection at [itemPath]; once deleted nothing is browsed. */
internal fun itemAction(
    row: JsonValue,
    itemPath: String,
    refresh: () -> Unit,
    browse: MutableState<String>,
    action: MutableState<ServiceAction?>,
): () -> Unit = {
    val browsed = mutableStateOf<String?>(browse.value)
    PortalCloudDeleteAction(row, itemPath, { browse.value = browsed.value.orEmpty(); refresh() }, browsed, action)()
}

/** Asks to stop the hosting of [name] at [path]. */
internal fun mutationAction(name: String, path: String, mutation: MutableState<PortalMutation?>): () -> Unit = StopHostingAction(name, path, mutation)

/** Opens the logs of deployment [id]. */
internal fun logsAction(id: String, logs: MutableState<String?>): () -> Unit = ShowLogsAction(id, logs)

/** Asks to apply for the recovery of [name]'s hosting at [path]. */
internal fun recoveryAction(name: String, path: String, mutation: MutableState<PortalMutation?>): () -> Unit = {
    mutation.value = PortalMutation("申请恢复授权", "「$name」", "$path/recovery")
}

/** The action of a hosting row's recovery guide step: [target] names what the step does, [label] its button. */
internal fun recoveryAction(
    result: PortalResource, refresh: () -> Unit, work: JsonValue?, fresh: Boolean, canCreate: Boolean, deployments: List<JsonValue>,
    mutable: Boolean, canStart: Boolean, id: String, logs: MutableState<String?>, manageWork: (String) -> Unit, row: JsonValue?,
    creatorWeb: (String) -> Unit, focusedId: MutableState<String?>, filter: MutableState<String>, selected: MutableState<String>,
    creating: MutableState<Boolean>, name: String, path: String, mutation: MutableState<PortalMutation?>, target: String, label: String,
): CreatorIssueAction {
    val appId = text(row, "appId").ifBlank { text(work, "id") }
    return when (target) {
        "refresh" -> CreatorIssueAction(label, !result.loading, refresh)
        "logs" -> CreatorIssueAction(label, run = logsAction(id, logs))
        "works" -> CreatorIssueAction(label, appId.isNotBlank()) { manageWork(appId) }
        "files", "version" -> CreatorIssueAction(label) { creatorWeb("/publish?edit=${appId.portalEncoded()}") }
        "hosting" -> CreatorIssueAction(label) { creatorWeb("/hosting?app=${appId.portalEncoded()}") }
        "recovery" -> CreatorIssueAction(label, mutable, recoveryAction(name, path, mutation))
        "stop" -> CreatorIssueAction(label, mutable, mutationAction(name, path, mutation))
        "create" -> CreatorIssueAction(label, canCreate) {
            selected.value = appId
            creating.value = true
        }
        "focus" -> CreatorIssueAction(label) {
            filter.value = ""
            focusedId.value = id
        }
        else -> CreatorIssueAction(label, false) {}
    }
}

/**
 * A work with no deployment (PortalHostingItemContent8): its recovery guide, whose steps act on the
 * work as [recoveryAction]'s do; with no deployment row there is nothing to read, stop or recover.
 */
@Composable
internal fun PortalHostingActionContent(
    recovery: JsonValue,
    manageWork: (String) -> Unit,
    work: JsonValue,
    creatorWeb: (String) -> Unit,
    canCreate: Boolean,
    selected: MutableState<String>,
    creating: MutableState<Boolean>,
) {
    val appId = text(work, "id")
    CreatorIssueGuide(recovery) { target, label ->
        when (target) {
            "works" -> CreatorIssueAction(label, appId.isNotBlank()) { manageWork(appId) }
            "files", "version" -> CreatorIssueAction(label) { creatorWeb("/publish?edit=${appId.portalEncoded()}") }
            "hosting" -> CreatorIssueAction(label) { creatorWeb("/hosting?app=${appId.portalEncoded()}") }
            "create" -> CreatorIssueAction(label, canCreate) {
                selected.value = appId
                creating.value = true
            }
            else -> CreatorIssueAction(label, false) {}
        }
    }
}

/** Confirms [mutation] and sends it; a failure stays in the dialog, read against the guide's issue templates. */
@Composable
internal fun PortalMutationDialog(vm: AppViewModel, mutation: MutableState<PortalMutation?>, refresh: () -> Unit) {
    val action = mutation.value
    val busy = androidx.compose.runtime.remember(action) { mutableStateOf(false) }
    val error = androidx.compose.runtime.remember(action) { mutableStateOf<String?>(null) }
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val content = creatorGuideContent()
    val web = LocalCreatorWebAction.current
    val selected = action ?: return
    val dismiss = { mutation.value = null }
    AppConfirmationDialog(
        { if (!busy.value) dismiss() },
        { Text(selected.title) },
        { PortalMutationDialogBody(selected, error, content, dismiss, refresh, web, busy).Content() },
        {
            ConfirmationButton(onClick = {
                if (!busy.value) {
                    busy.value = true
                    scope.launch { PortalMutationSubmitter(vm, selected, dismiss, refresh, error, busy).submit() }
                }
            }, enabled = !busy.value) { with(PortalMutationConfirmLabel(selected, busy)) { Label() } }
        },
        { ConfirmationButton(onClick = dismiss, enabled = !busy.value) { Text("取消") } },
        if (selected.destructive || selected.delete) ConfirmationKind.Delete else ConfirmationKind.Security,
    )
}

/** A row titled [title] over its [detail], when there is one. */
@Composable
fun CreatorRow(title: String, detail: String?, systemIcon: ImageVector, onClick: () -> Unit) = CreatorRow(title, detail.orEmpty(), systemIcon, onClick)

/** My works: search, status segments and the works or their review records, ten a page; a work opens managed. */
@Composable
fun PortalWorksList(model: AppViewModel, revision: Int, refresh: () -> Unit, select: (CreatorStudioSection) -> Unit, onManagedWork: (String?) -> Unit, tab: MutableState<String>) {
    val search = rememberSaveable { mutableStateOf("") }
    val status = rememberSaveable { mutableStateOf("") }
    val filterOpen = rememberSaveable { mutableStateOf(false) }
    val page = rememberSaveable { mutableIntStateOf(0) }
    val result = portalResource(model, "/api/apps/mine/manage", revision)
    val reviews = portalResource(model, "/api/apps/mine/reviews", revision)
    val works = tab.value == "works"
    val list = rows(if (works) result.data else reviews.data).filter { row ->
        text(row, if (works) "name" else "appName").contains(search.value.trim(), ignoreCase = true) &&
            (!works || status.value.isBlank() || text(row, "status") == status.value)
    }
    val pages = (list.size + 9) / 10
    val actualPage = page.intValue.coerceIn(0, maxOf(0, pages - 1))
    val shown = list.drop(actualPage * 10).take(10)
    PortalPage("") {
        item { PortalWorksItem(tab, result, reviews, refresh, search, select, filterOpen, status) }
        items(shown.size) { index -> PortalWorksItem(shown, tab) { onManagedWork(text(it, "id")) }(this, index) }
        item { PortalWorksResultsItem(result, reviews, list, pages, actualPage, page, tab)(this) }
    }
}

/** A work of the list: its name, status and kind; tapping it selects it. */
internal class PortalWorkSelectContent(
    private val selectWork: (JsonValue) -> Unit,
    private val work: JsonValue,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(Modifier.fillMaxWidth().clickable { selectWork(work) }.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(text(work, "name"), color = creatorInk, fontWeight = FontWeight.SemiBold)
                PortalHint(portalStatus(text(work, "status")) + " · " + portalType(text(work, "appType")))
            }
            Icon(Icons.Default.ChevronRight, null, tint = creatorMuted)
        }
    }
}

/** Deployment statuses that need the creator's attention. */
internal val attentionHosting = setOf("DEGRADED", "FAILED", "CLEANUP_REQUIRED", "BILLING_SUSPENDED")

/** A row of labelled figures, [columns] to the row. */
@Composable
fun PortalStats(stats: List<Pair<String, String>>, columns: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        stats.chunked(columns).forEach { line ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                line.forEach { (label, value) ->
                    PortalCard(modifier = Modifier.weight(1f)) {
                        Text(value, color = creatorInk, fontWeight = FontWeight.Bold)
                        PortalHint(label)
                    }
                }
            }
        }
    }
}
