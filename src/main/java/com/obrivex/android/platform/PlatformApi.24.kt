package com.obrivex.android.platform

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PlatformApi(private val gw: GatewayClient) : ComplianceApi {
    suspend fun fetchCategories(forceRefresh: Boolean = false): List<Category> =
        loadStoreCategories(forceRefresh)

    suspend fun rankingSnapshot(
        metric: String,
        days: Int,
        size: Int,
    ): RankingSnapshot {
        // Input like " like " is accepted as LIKE.
        val normalizedMetric = metric.trim().uppercase()
        if (normalizedMetric !in setOf("TRENDING", "DOWNLOAD", "LIKE", "DIRT", "NEW", "UPDATE")) {
            throw IllegalArgumentException("排行榜类型不正确")
        }
        val window = normalizedRankingDays(normalizedMetric, days)
        // Size is clamped, so 0 becomes 1 and 200 becomes 50.
        val query = "metric=$normalizedMetric&days=$window&size=${size.coerceIn(1, 50)}"
        val publicAggregate = gw.get("/api/apps/rankings/snapshot?$query")
        // A 404 means the snapshot endpoint is unavailable; fall back to the plain rankings endpoint.
        val contractReady = publicAggregate.status != 404
        // Without the snapshot endpoint, a 180-day window is refused before the fallback request
        // is sent.
        if (!contractReady && window == 180) throw IllegalStateException("半年榜尚未开放，请选择其他周期")
        val response = if (contractReady) publicAggregate else gw.get("/api/apps/rankings?$query")
        val data = requireSuccess(response, "排行榜加载失败").data
        val aggregateFrom = if (contractReady) data["from"]?.stringValue else null
        val aggregateUntil = if (contractReady) data["until"]?.stringValue else null
        if (contractReady) validateRankingWindow(
            normalizedMetric,
            window,
            data.text("metric"),
            data.publicWorkMetric("days").takeIf { it in setOf(0L, 7L, 30L, 180L) }?.toInt(),
            aggregateFrom,
            aggregateUntil,
            data.text("timeZone"),
        )
        // Snapshot responses nest entries under "items", while the fallback body is the array
        // itself; from and until stay null in the fallback.
        val items = (if (contractReady) data["items"] else data)?.arrayValue
        val entries = withContext(Dispatchers.Default) { rankedEntries(items, this@PlatformApi) }
        validateRankingEntries(entries, normalizedMetric, aggregateUntil)
        return RankingSnapshot(entries, normalizedMetric, window, aggregateFrom, aggregateUntil)
    }

    suspend fun fetchCategoryTiers(): CategoryTierSnapshot {
        val response = gw.get("/api/apps/meta/category-tiers")
        return parseCategoryTiers(requireSuccess(response, "分类热度更新失败，请重试").data)
    }
}
