package com.obrivex.android.platform

import io.ktor.http.encodeURLParameter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PlatformApi(private val gw: GatewayClient) : ComplianceApi {
    internal suspend fun listStorePage(
        page: Int,
        size: Int,
        sort: String,
        targetDevice: String?,
        techStack: String?,
        q: String?,
        categoryId: String?,
        categoryCode: String?,
        authorId: String?,
        order: String,
        seed: Long?,
        onlineOnly: Boolean,
        androidDownloadOnly: Boolean,
        publishedDays: Int,
        verifyDiscoveryRules: Boolean,
        awaitCategoryNames: Boolean,
    ): ProfilePage<AppListing> {
        // Size is clamped to 1..50 and the same value decides hasMore below, so 0 becomes 1 and 80
        // becomes 50.
        val safeSize = size.coerceIn(1, 50)
        val root = if (!authorId.isNullOrBlank()) {
            val path = "/api/apps/author/${authorId.encodeURLParameter()}?size=$safeSize"
            // Author works go through the authenticated request whenever credentials exist.
            val response = if (cred() != null) authGet(path) else gw.get(path)
            requireSuccess(response, "创作者作品加载失败").data
        } else {
            // Short aliases map to full keys and anything unknown becomes HOT. Only NEWEST,
            // RECOMMEND, OPEN and SELECTED change the mode sent.
            val sortKey = sort.trim().uppercase().let {
                when (it) {
                    "NEWEST", "NEW" -> "NEWEST"
                    "MOST_LIKED", "LIKED" -> "MOST_LIKED"
                    "MOST_SAVED", "SAVED" -> "MOST_SAVED"
                    "MOST_PLAYED", "PLAYED" -> "MOST_PLAYED"
                    "RECOMMEND" -> "RECOMMEND"
                    "OPEN" -> "OPEN"
                    "SELECTED" -> "SELECTED"
                    else -> "HOT"
                }
            }
            val catalogMode = when (sortKey) {
                "NEWEST" -> "new"
                "RECOMMEND" -> "recommend"
                "OPEN" -> "open"
                "SELECTED" -> "selected"
                else -> "hot"
            }
            val path = buildString {
                append("/api/apps")
                // Pages are 1-based here but sent 0-based, so page 1 requests page=0, and page 0
                // or below also requests page=0.
                append("?page=").append((page - 1).coerceAtLeast(0))
                append("&size=").append(safeSize)
                append("&mode=").append(catalogMode)
                if (verifyDiscoveryRules) append("&discoveryContract=true")
                if (seed != null) append("&seed=").append(seed)
                if (publishedDays != 0) append("&publishedDays=").append(publishedDays)
                if (androidDownloadOnly) append("&type=APK")
                if (order.trim().equals("asc", ignoreCase = true)) append("&order=asc")
                if (!q.isNullOrBlank()) append("&q=").append(q.trim().encodeURLParameter())
                // A purely numeric category id is not sent; only codes and non-numeric ids are.
                val requestedCategory = categoryCode?.trim()?.takeIf { it.isNotBlank() }
                    ?: categoryId?.trim()?.takeIf { raw -> raw.any { !it.isDigit() } }
                // APP and GAME, in any case, go out as a channel rather than a category.
                when (requestedCategory?.uppercase()) {
                    "APP" -> append("&channel=APP")
                    "GAME" -> append("&channel=GAME")
                    null -> Unit
                    else -> append("&category=").append(requestedCategory!!.encodeURLParameter())
                }
            }
            val response = gw.get(path, mapOf("Cache-Control" to "no-store"))
            val data = requireSuccess(response, "作品列表加载失败").data
            if (verifyDiscoveryRules) {
                // The response must echo the requested mode, order and publishedDays. Selected
                // mode also needs version 2 and weighted selection order; any mismatch throws.
                val expectedVersion = if (catalogMode == "selected") 2L else 1L
                val validEnvelope = root@ run {
                    data.get("version")?.intValue == expectedVersion &&
                        data.text("mode") == catalogMode &&
                        (catalogMode != "selected" || data.text("selectionOrder") == "weighted") &&
                        data.text("order") == (if (order.trim().equals("asc", ignoreCase = true)) "asc" else "desc") &&
                        data.get("publishedDays")?.intValue == publishedDays.toLong()
                }
                if (!validEnvelope) throw DiscoveryContractException()
            }
            data
        }
        // With contract checking only "items" is accepted. Otherwise "list" or a bare array is
        // tried as well.
        val items = (
            if (verifyDiscoveryRules) root.get("items")?.arrayValue
            else root.get("items")?.arrayValue
                ?: root.get("list")?.arrayValue
                ?: root.arrayValue
            ) ?: throw IllegalStateException("作品列表格式异常，请重试")
        if (awaitCategoryNames) {
            // Category names are optional; a failed load does not fail the listing.
            try {
                loadStoreCategories()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }
        }
        val mapped = withContext(Dispatchers.Default) { listStoreItems(items, androidDownloadOnly) }
        // Author listings never page. A full catalog page implies more, for example page 2 with 20
        // of 20 items gives next key "3".
        val hasMore = authorId.isNullOrBlank() && items.size == safeSize
        return ProfilePage(mapped, hasMore, if (hasMore) (page + 1).toString() else null)
    }

    suspend fun followingWorks(page: Int = 0, authorId: String? = null): ProfilePage<AppListing> {
        val path = if (!authorId.isNullOrBlank()) {
            "/api/apps/author/${authorId.encodeURLParameter()}"
        } else {
            "/api/apps?mode=following&size=24&page=${page.coerceAtLeast(0)}"
        }
        val response = authGet(path)
        val root = requireSuccess(response, "关注作品加载失败").data
        val items = root.arrayValue ?: throw RuntimeException("关注作品格式异常，请重试")
        // A full page of 24 implies more.
        val hasMore = authorId.isNullOrBlank() && items.size == 24
        val works = withContext(Dispatchers.Default) { followingWorksItems(items) }
        return ProfilePage(works, hasMore, if (hasMore) (page + 1).toString() else null)
    }
}
