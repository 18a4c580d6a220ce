package com.obrivex.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obrivex.android.core.JsonValue
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.BulletCommentPage
import com.obrivex.android.platform.Category
import com.obrivex.android.runtime.AppRuntime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {
    internal val _feed = MutableStateFlow<List<AppListing>>(emptyList())
    internal val _feedLoading = MutableStateFlow(false)
    internal var feedEnded = false
    private val storeFeedPageSize: Int
    private val maxEmptyStoreFeedPagesToProbe: Int
    private val maxStoreFeedPagesToProbe: Int
    private var storeFeedSeed: Long
    private val _categories = MutableStateFlow<List<Category>>(emptyList())
    private val _selectedCategoryId = MutableStateFlow<String?>(null)
    private var runtime: AppRuntime? = null
    private val workMetricUpdates = WorkMetricUpdates()
    private val commentLikeUpdates = CommentLikeUpdates()
    internal val authorNicknameCache = mutableMapOf<String, String>()

    fun loadMoreFeed() {
        if (localContentEnabled()) return
        val rt = runtime ?: return
        // This prevents overlapping loads and stops paging once the store reports the feed has
        // ended.
        if (_feedLoading.value || feedEnded) return
        viewModelScope.launch {
            _feedLoading.value = true
            _feedError.value = null
            runCatching { loadStoreFeedWindow(rt, feedPage + 1) }
                .onSuccess { pageResult ->
                    feedPage = pageResult.page
                    feedEnded = pageResult.exhausted
                    // 跳过已在 feed 中的作品
                    val existingIds = _feed.value.map { it.id }.toHashSet()
                    val newItems = pageResult.items.filter { it.id !in existingIds }
                    if (newItems.isNotEmpty()) {
                        _feed.value = _feed.value + newItems
                        hydrateAuthorNicknames(newItems)
                    }
                }
                .onFailure { _feedError.value = it.message ?: "更多作品加载失败" }
            // This runs after both success and failure, so a failed load does not block later
            // calls.
            _feedLoading.value = false
        }
    }

    /**
     * Only the first non-empty page is kept. For example, with startPage 3, pages 3 and 4 empty
     * and page 5 returning rows, the result page is 5 and the next call starts at 6.
     */
    internal suspend fun loadStoreFeedWindow(rt: AppRuntime, startPage: Int): StoreFeedPageResult {
        // Probe store pages until rows arrive, or until the empty-page or
        // total-page probe limit is reached.
        val target = mutableListOf<AppListing>()
        val accountVersion = rt.authStore.accountVersion
        // The snapshot is taken before any request, so each merge below can be checked against
        // updates recorded while the pages were loading.
        val requestRevision = workMetricUpdates.snapshot()
        val category = selectedStoreCategoryCode()
        var slotPage = startPage.coerceAtLeast(1)
        var emptyPages = 0
        var pagesProbed = 0
        while (emptyPages < maxEmptyStoreFeedPagesToProbe &&
            pagesProbed < maxStoreFeedPagesToProbe
        ) {
            val rows = rt.api.listStore(
                slotPage,
                storeFeedPageSize,
                "recommend",
                category = category,
                seed = storeFeedSeed,
            )
            pagesProbed += 1
            if (rows.isEmpty()) {
                emptyPages += 1
            } else {
                target += rows
                // A page with rows resets the empty run, so exhausted only reports an unbroken run
                // of empty pages.
                emptyPages = 0
            }
            slotPage += 1
            if (target.isNotEmpty()) break
        }
        // This is the last probed page. It is raised to startPage when no page was probed.
        val nextWindowPage = (slotPage - 1).coerceAtLeast(startPage)
        currentCoroutineContext().ensureActive()
        // Rows fetched under a previous account are dropped before they reach the feed.
        if (accountVersion != rt.authStore.accountVersion) {
            throw CancellationException("账号已切换")
        }
        val listings = target
            .distinctBy { it.id }
            .map { workMetricUpdates.merge(it, requestRevision).also { listing -> confirmWorkMetrics(listing, requestRevision) } }
        return StoreFeedPageResult(
            page = nextWindowPage,
            items = listings,
            exhausted = emptyPages >= maxEmptyStoreFeedPagesToProbe,
        )
    }

    internal fun selectedStoreCategoryCode(): String? {
        // The selection may hold a category id, code or name. Blank means no filter, and an
        // unmatched value is sent to the store as it is.
        val selected = _selectedCategoryId.value?.trim()?.takeIf { it.isNotBlank() } ?: return null
        val category = _categories.value.firstOrNull { item ->
            item.id == selected || item.code == selected || item.name == selected
        }
        return category?.code ?: selected
    }

    internal fun hydrateAuthorNicknames(newItems: List<AppListing>) {
        val rt = runtime ?: return
        val ids = newItems
            .mapNotNull { it.authorId.takeIf { v -> v.isNotBlank() } }
            .distinct()
            .filter { authorNicknameCache[it] == null }
        if (ids.isEmpty()) {
            // 没有待查询的作者，直接把缓存里的昵称应用到 feed
            applyNicknamesToFeed()
            return
        }
        viewModelScope.launch {
            for (id in ids) {
                if (!currentCoroutineContext().isActive) return@launch
                // Lookups stop once the session ends. Nicknames fetched so far are still applied
                // below.
                if (!rt.hasWorkingSession()) break
                try {
                    val name = rt.api.authorByHandle(id).name?.takeIf { it.isNotBlank() }
                    if (name != null) authorNicknameCache[id] = name
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so the coroutine stops. Other failures skip that
                    // author and leave it uncached, so a later call retries it.
                    throw error
                } catch (_: Exception) {
                }
            }
            applyNicknamesToFeed()
        }
    }

    internal fun applyNicknamesToFeed() {
        if (authorNicknameCache.isEmpty()) return
        _feed.value = _feed.value.map { item ->
            val nick = authorNicknameCache[item.authorId]
            // Items that already show the cached name keep the same instance.
            if (!nick.isNullOrBlank() && item.authorName != nick) item.copy(authorName = nick) else item
        }
    }

    // ── Skus ─────────────────────────────────────────────────────────

    internal fun loadSkus() {
        val rt = runtime ?: return
        viewModelScope.launch {
            launchGuarded(
                accountVersion = rt.authStore.accountVersion,
                isCurrent = { true },
                onError = { _skuError.value = it.message ?: "商品加载失败" },
            ) {
                _skuLoading.value = true
                _skuError.value = null
                val locale = appLocale()
                _skus.value = rt.api.listSkus(
                    audience = "user",
                    authenticated = false,
                    locale = locale,
                )
            }
        }
    }

    // ── Creator portal ───────────────────────────────────────────────

    internal suspend fun readCreatorPortal(path: String): JsonValue =
        implReadCreatorPortal(path)

    internal suspend fun actCreatorPortal(
        path: String,
        delete: Boolean = false,
        body: JsonValue = JsonValue.obj(emptyMap()),
    ): JsonValue = implActCreatorPortal(path, delete, body)

    internal suspend fun actCreatorService(
        path: String,
        method: String,
        body: JsonValue = JsonValue.obj(emptyMap()),
    ): JsonValue = implActCreatorService(path, method, body)

    internal fun onCreatorWorkPermanentlyDeleted(workId: String) {
        implOnCreatorWorkPermanentlyDeleted(workId)
    }

    fun setCreatorStudioVisible(visible: Boolean) {
        implSetCreatorStudioVisible(visible)
    }

    fun refreshCreatorStudio(showLoading: Boolean = true) {
        implRefreshCreatorStudio(showLoading)
    }

    fun loadCreatorWorkDetail(workId: String, releaseId: Long? = null) {
        implLoadCreatorWorkDetail(workId, releaseId)
    }

    fun clearCreatorWorkDetail() {
        implClearCreatorWorkDetail()
    }

    fun clearCreatorStudioNotice() {
        implClearCreatorStudioNotice()
    }

    fun creatorDeploymentAction(deploymentId: Long, action: String, confirmDataDeletion: Boolean = false) {
        implCreatorDeploymentAction(deploymentId, action, confirmDataDeletion)
    }

    internal suspend fun readBulletPage(load: suspend () -> BulletCommentPage): BulletCommentPage {
        val rt = runtime
        val accountVersion = rt?.authStore?.accountVersion
        val requestRevision = commentLikeUpdates.snapshot()
        val page = load()
        // If the account changed while the page was loading, this throws instead of returning
        // comments fetched for the old account.
        check(accountVersion == runtime?.authStore?.accountVersion) { "账号已切换" }
        return page.copy(records = page.records.map { commentLikeUpdates.merge(it, requestRevision) })
    }

}
