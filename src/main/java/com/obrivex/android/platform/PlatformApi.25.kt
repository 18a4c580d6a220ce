package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import io.ktor.client.engine.HttpClientEngine
import io.ktor.http.encodeURLParameter
import java.util.concurrent.CancellationException
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PlatformApi(
    baseUrl: String,
    tokenStore: TokenStore,
    httpEngine: HttpClientEngine? = null,
) : ComplianceApi {
    internal val gw = GatewayClient(baseUrl, tokenStore, httpEngine)

    private val storeCategoriesMutex = Mutex()
    @Volatile private var storeCategoriesCache: List<Category>? = null
    private var storeCategoriesLoadedAt: TimeMark? = null

    // Cached for five minutes. Tries the meta options endpoint first, then the store
    // categories endpoint, then the v1 categories endpoint.
    private suspend fun loadStoreCategories(forceRefresh: Boolean = false): List<Category> =
        storeCategoriesMutex.withLock {
            val cached = storeCategoriesCache
            val loadedAt = storeCategoriesLoadedAt
            // The age must fall in 0 until 300,000 ms, so a mark older than five minutes forces a
            // reload.
            if (cached != null && !forceRefresh && loadedAt != null &&
                loadedAt.elapsedNow().inWholeMilliseconds in 0L until 300_000L
            ) return@withLock cached

            // An endpoint that responds but yields no categories also falls through to the next
            // one.
            val optionCategories = try {
                val data = requireSuccess(
                    gw.get("/api/apps/meta/options"),
                    "分类加载失败",
                ).data
                val counts = data["categoryCounts"]
                parseStoreCategories(data["categoryOptions"]?.arrayValue.orEmpty()).map { category ->
                    val count = counts?.get(category.code)?.intValue?.takeIf { it >= 0 }
                    category.copy(count = count)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emptyList()
            }.takeIf { it.isNotEmpty() }

            val categories = optionCategories ?: parseStoreCategories(
                try {
                    requireSuccess(
                        gw.get("/api/appstore/categories"),
                        "分类加载失败",
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Only a failure here propagates. The cache is then left untouched, so the
                    // next call retries.
                    requireSuccess(gw.get("/api/v1/categories"), "分类加载失败")
                }.data.arrayValue.orEmpty(),
            )
            // An empty result is cached too and served until it expires.
            storeCategoriesCache = categories
            storeCategoriesLoadedAt = TimeSource.Monotonic.markNow()
            categories
        }

    private fun parseStoreCategories(nodes: List<JsonValue>): List<Category> =
        if (nodes.any { it["children"]?.arrayValue.orEmpty().isNotEmpty() }) {
            parseCategories(nodes)
        } else {
            nodes.mapNotNull { node ->
                val code = text(node, "code")
                val name = text(node, "name")
                if (code.isBlank() || name.isBlank()) return@mapNotNull null
                Category(
                    id = text(node, "id").ifBlank { code },
                    code = code,
                    name = name,
                    channel = text(node, "channel"),
                )
            }
        }

    private fun parseCategories(
        nodes: List<JsonValue>,
        parentId: String = "",
        parentCode: String = "",
    ): List<Category> = nodes.flatMap { node ->
        val code = text(node, "code")
        val id = text(node, "id").ifBlank { code }
        // A node skipped here also drops all of its children.
        if (code.isBlank() && id.isBlank()) return@flatMap emptyList()
        val category = Category(
            id = id,
            code = code,
            name = text(node, "name"),
            parentId = parentId,
            parentCode = parentCode,
        )
        // Each parent precedes its descendants, which carry its id and code.
        listOf(category) + parseCategories(node["children"]?.arrayValue.orEmpty(), category.id, category.code)
    }

    internal suspend fun searchCreators(query: String = "", page: Int = 0): ProfilePage<SearchCreator> {
        val response = gw.get(
            "/api/public/search?types=CREATOR&q=${query.encodeURLParameter()}&page=${page.coerceIn(0, 50)}&size=20",
        )
        return parseSearchCreators(
            requireSuccess(response, "创作者加载失败").data,
            ::resolveMediaUrl,
        )
    }

    suspend fun searchStore(
        q: String,
        page: Int = 1,
        size: Int = 20,
        onlineOnly: Boolean = true,
    ) = listStore(
        page = page,
        size = size,
        sort = "hot",
        category = null,
        query = q,
        onlineOnly = onlineOnly,
    )

}
