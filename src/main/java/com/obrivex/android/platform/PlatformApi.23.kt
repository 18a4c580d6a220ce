package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import io.ktor.http.encodeURLParameter

class PlatformApi(private val gateway: GatewayClient) : ComplianceApi {

    suspend fun awardResults(id: String): AwardResults {
        val response = gateway.get("/api/public/competition-awards/${id.encodeURLParameter()}",
            mapOf("Cache-Control" to "no-store"))
        // 404 and 410 become CompetitionUnavailable before requireSuccess, so callers can tell a
        // missing competition from other failures.
        if (response.status in setOf(404, 410)) throw CompetitionUnavailable()
        val data = requireSuccess(response, "名单尚未发布、已撤回或暂不可用，请重试").data
        val editionValue = data["edition"] ?: throw IllegalStateException("获奖期次数据缺失")
        val edition = parseAwardEdition(editionValue)
        // The response must describe the requested edition, so a mismatched payload fails instead
        // of showing another edition's results.
        check(edition.id == id) { "获奖期次不匹配，请重试" }
        val policy = parseCompetitionPolicy(data["policy"])
        val introduction = text(data, "introduction")
        val tag = text(data, "tag")
        val entries = data["entries"]?.arrayValue ?: throw IllegalStateException("获奖作品数据格式不正确")
        return AwardResults(
            edition,
            introduction,
            tag,
            entries.map { item ->
                val grade = text(item, "grade")
                // With no policy or no matching prize code, the prize name and reward stay empty.
                val prize = policy?.prizes?.firstOrNull { it.code == grade }
                // The app is kept only when "app" is an object and "available" is not explicitly
                // false; a missing "available" still keeps it.
                val app = item["app"]?.takeIf { it.objectValue != null && item["available"]?.boolValue != false }?.let(::parseListing)
                CompetitionAward(
                    grade,
                    item["position"]?.intValue?.toInt() ?: 0,
                    app,
                    text(item, "appId").ifBlank { app?.id.orEmpty() },
                    prize?.name.orEmpty(),
                    prize?.reward.orEmpty(),
                )
            },
            policy,
        )
    }

    suspend fun gromoreAdConfig(): GroMoreAdConfig {
        val response = gateway.get("/api/public/ads/gromore/config?platform=${adPlatform()}")
        val config = GroMoreAdConfig.fromJson(requireSuccess(response, "广告配置读取失败").data)
        if (adPlatform() == "IOS") {
            require(config.appId == "GROMORE_IOS_APP_ID") { "iOS 广告配置尚未部署" }
        }
        return config
    }

    suspend fun mobileCapabilities(): MobileCapabilities {
        val response = gateway.get("/api/public/mobile-capabilities")
        // 404 gives default capabilities, and a flag is on only when it is literally true.
        if (response.status == 404) return MobileCapabilities()
        val data = requireSuccess(response, "功能配置加载失败").data
        return MobileCapabilities(
            data["communityScore"]?.boolValue == true,
            data["communityPeriods"]?.boolValue == true,
        )
    }

    private fun parseAnnouncement(d: JsonValue): OfficialAnnouncement =
        OfficialAnnouncement(
            text(d, "id"),
            text(d, "title"),
            text(d, "content"),
            text(d, "contentHtml"),
            text(d, "level"),
            text(d, "publishAt"),
            text(d, "targetUrl"),
        )

    suspend fun announcements(page: Int = 0): List<OfficialAnnouncement> {
        // Negative pages are clamped to 0; the page size is always 20.
        val safePage = page.coerceAtLeast(0)
        val response = gateway.get("/api/public/announcements?page=$safePage&size=20")
        val rows = requireSuccess(response, "公告加载失败").data.arrayValue
            ?: throw IllegalStateException("公告数据格式不正确")
        return rows.map { parseAnnouncement(it) }
    }

    suspend fun announcement(id: String): OfficialAnnouncement {
        val response = gateway.get("/api/public/announcements/${id.encodeURLParameter()}")
        val data = requireSuccess(response, "公告加载失败").data
        val item = parseAnnouncement(data)
        // The returned announcement must carry the requested id.
        check(item.id == id) { "公告数据不匹配，请重试" }
        return item
    }

    /**
     * The default days come from the trimmed, uppercased metric.
     */
    suspend fun listRankings(metric: String, days: Int = defaultRankingDays(metric.trim().uppercase()), size: Int = 50): List<AppListing> =
        rankingSnapshot(metric, days, size).items

}
