package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import io.ktor.http.encodeURLParameter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

// This excerpt shows part of the PlatformApi class: the community post listing, which builds the
// request URL, fetches a page, parses its categories and items, and looks up like states.
// Members used here but declared in other parts of the class:
//   fun cred(): String?
//   fun requireSuccess(response: GwResponse, fallback: String): GwResponse
//   suspend fun authGet(path: String): GwResponse
//   private fun parseCommunityCategory(v: JsonValue): CommunityCategory
class PlatformApi internal constructor(private val gw: GatewayClient) : ComplianceApi {

    /**
     * 分页浏览社区内容。未指定 appId 时按 scope=exchange 拉取，且仅在「最热」排序时附带 days（0/7/30）；
     * 指定 appId 时按 scope=work + appId + postType 拉取。
     */
    suspend fun communityPosts(
        sort: CommunitySort = CommunitySort.HOT,
        category: String = "",
        query: String = "",
        cursor: String? = null,
        size: Int = 20,
        days: Int = 0,
        appId: String = "",
        postType: CommunityPostType = CommunityPostType.WORK,
        authorId: String = "",
        // 本请求未使用。
        exchangeSection: String? = null,
    ): CommunityPage<CommunityPostSummary> {
        // A missing, non-numeric or negative cursor starts from page 0, so "-3" and "abc" both
        // give page 0.
        val requestedPage = cursor?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        // The page size is clamped to 1..50, so 100 requests 50 and 0 requests 1.
        val requestedSize = size.coerceIn(1, 50)
        // App 详情页直接按 appId 拉取该 App 的作品。
        val appScoped = appId.isNotBlank()
        // This advances past pages that filter to nothing, so the returned cursor follows the last
        // page fetched, not the one requested.
        var page = requestedPage
        var posts: List<CommunityPostSummary> = emptyList()
        var hasMoreResult = false
        var categories: List<CommunityCategory> = emptyList()
        while (true) {
            var url = "/api/community/posts?sort=${sort.wireValue}&size=$requestedSize&page=$page"
            url += if (appScoped) "&scope=work&appId=${appId.encodeURLParameter()}&postType=${postType.name}"
                   else "&scope=exchange"
            if (!appScoped && sort == CommunitySort.HOT) {
                // Any other value throws IllegalArgumentException before a request is sent.
                require(days in setOf(0, 7, 30)) { "社区周期不正确" }
                url += "&days=$days"
            }
            if (query.isNotBlank()) {
                // 关键字去掉首尾空白并截断到 100 字符。
                url += "&q=${query.trim().take(100).encodeURLParameter()}"
            }
            // 作者筛选。
            if (authorId.isNotBlank()) {
                url += "&authorId=${authorId.encodeURLParameter()}"
            }
            // 已登录走 authGet；游客走公开的 gw.get。
            val res = if (cred() == null) gw.get(url) else authGet(url)
            val response = requireSuccess(res, "社区内容加载失败")
            val data = response.data
            // This is replaced on every loop pass, so the categories returned come from the last
            // page fetched.
            categories = (data["facets"]?.get("categories")?.arrayValue ?: emptyList()).map(::parseCommunityCategory)
            // The body may be either an object with "items" or a bare array of items.
            val items = data["items"]?.arrayValue ?: data.arrayValue ?: emptyList()
            // 在 Default 调度器上解析本页条目。
            val parsed = withContext(Dispatchers.Default) {
                items.map { item ->
                    CommunityPostSummary(
                        id = item["id"].str(),
                        postType = CommunityPostType.fromWire(item["postType"].str("work")),
                        appId = item["appId"].str(),
                        title = item["title"].str(),
                        description = item["description"].str(),
                        installUrl = item["installUrl"].str().takeIf(String::isNotBlank),
                        directDownloadUrl = item["directDownloadUrl"].str().takeIf(String::isNotBlank),
                        images = item["images"].arrayValue().mapNotNull { it.str().takeIf(String::isNotBlank) },
                        coverUrl = item["appCover"].str().takeIf(String::isNotBlank),
                        category = CommunityCategory(
                            item["category"].str(),
                            item["categoryName"].str().ifBlank {
                                categoryName(item["category"].str(), item["categoryName"].str())
                            }
                        ),
                        tags = item["tags"].arrayValue().mapNotNull { it.str().takeIf(String::isNotBlank) },
                        author = CommunityAuthor(
                            item["authorId"].str(),
                            item["publisherNickname"].str().ifBlank { item["authorName"].str() },
                            item["publisherAvatar"].str().ifBlank { item["authorAvatar"].str() }
                        ),
                        time = item["publishedAtLabel"].str(item["timeDisplay"].str(item["timeLabel"].str())),
                        likes = item["likeCount"].int(),
                        isLiked = item["liked"].bool(),
                        downloads = item["installCount"].int().takeIf { it > 0 },
                        viewCount = item["viewCount"].int().takeIf { it > 0 },
                        commentCount = item["commentCount"].int(),
                        shareCount = item["shareCount"].int(),
                        installVersion = item["installVersion"].str().takeIf(String::isNotBlank),
                        installMinAppType = item["installMinAppType"].str().takeIf(String::isNotBlank),
                        unavailable = item["unavailable"].bool()
                    )
                }
            }
            // 按 appId 拉取时，返回的条目必须都属于该 App 且类型匹配。
            if (appScoped && parsed.any { it.appId != appId || !postType.includes(it.postType) }) {
                // Any mismatch fails the whole call instead of dropping the stray items.
                throw IllegalStateException("作品社区数据暂未同步，请稍后重试")
            }
            // Without an explicit flag, a full page means more may follow. With size 20, 20 items
            // gives true and 19 gives false.
            hasMoreResult = data["hasMore"]?.boolValue ?: data["has_more"]?.boolValue ?: (items.size == requestedSize)
            // Outside app scope, only items with a blank appId are kept.
            val filtered = parsed.filter { summary ->
                (appScoped || summary.appId.isBlank()) &&
                    (authorId.isBlank() || isSameCommunityUser(summary.author.id, authorId)) &&
                    (category.isBlank() || summary.category.code == category || summary.category.name == category)
            }
            // 本页过滤后为空但还有更多时，继续拉下一页。
            if (filtered.isEmpty() && hasMoreResult) {
                // Example: page 2 and page 3 filter to empty, and page 4 has items, so nextCursor
                // is "5".
                page += 1
                continue
            }
            // 游客无点赞状态；已登录时批量查询点赞状态，查询失败则不标记。
            if (cred() == null) {
                posts = filtered.map { it.copy(isLiked = false) }
                break
            }
            // With no ids there is nothing to look up, so the states request is skipped.
            if (filtered.isEmpty()) {
                posts = filtered
                break
            }
            val states: JsonValue? = try {
                val statesUrl = "/api/community/posts/states?ids=" +
                    filtered.joinToString(",") { it.id.encodeURLParameter() }
                requireSuccess(authGet(statesUrl), "点赞状态加载失败").data
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops. Other failures only drop
                // the like states.
                throw e
            } catch (e: Exception) {
                null
            }
            // isLiked is null when the lookup failed or has no entry for that id, so an unknown
            // state stays distinct from false.
            posts = filtered.map { it.copy(isLiked = states?.get(it.id)?.boolValue) }
            break
        }
        return CommunityPage(
            items = posts,
            hasMore = hasMoreResult,
            nextCursor = if (hasMoreResult) (page + 1).toString() else null,
            categories = categories
        )
    }
}
