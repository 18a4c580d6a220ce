package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import io.ktor.http.encodeURLParameter

class PlatformApi(
    private val gateway: GatewayClient,
) : ComplianceApi {
    suspend fun publicActivities(): List<PublicActivity> {
        // LinkedHashMap keeps activities in the order they were first seen across pages.
        val map = LinkedHashMap<String, PublicActivity>()
        var page = 0
        while (true) {
            val response = gateway.get("/api/public/activities?includeEnded=true&page=$page", mapOf("Cache-Control" to "no-store"))
            val rows = response.requireSuccess("\u6d3b\u52a8\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5").data.arrayValue ?: error("\u6d3b\u52a8\u6570\u636e\u683c\u5f0f\u4e0d\u6b63\u786e")
            val before = map.size
            rows.forEach { row ->
                val activity = PublicActivity(
                    id = row.text("id"),
                    title = row.text("title"),
                    contentHtml = row.text("contentHtml").takeIf { it.isNotBlank() } ?: row.text("content"),
                    targetUrl = row.text("targetUrl"),
                    publishAt = row.text("publishAt"),
                    expireAt = row.text("expireAt"),
                    competitionTag = row.text("competitionTag"),
                    competitionStartsAt = row.text("competitionStartsAt"),
                    competitionEndsAt = row.text("competitionEndsAt"),
                    competitionEnabled = row.get("competitionTag")?.stringValue != null,
                    competitionPolicy = parseCompetitionPolicy(row.get("competitionPolicyJson")),
                    status = row.text("status").ifBlank { "PUBLISHED" },
                    competitionArchivedAt = row.text("competitionArchivedAt"),
                )
                // A repeated id replaces the earlier entry but keeps its first position, and does
                // not grow the map, which the stop check below relies on.
                map[activity.id] = activity
            }
            // Stop on a short page or when a page adds no new activities.
            if (rows.size < 200 || map.size == before) break
            page++
        }
        return map.values.toList()
    }

    suspend fun competitionEntries(activityId: String, page: Int): CompetitionEntries {
        // The page is clamped to 0..10000, so -3 becomes 0, and the id is URL-encoded so a slash
        // in it stays inside one path segment.
        val response = gateway.get("/api/public/competitions/${activityId.encodeURLParameter()}/entries?page=${page.coerceIn(0, 10_000)}", mapOf("Cache-Control" to "no-store"))
        // 404 and 410 are checked before requireSuccess, so a missing or withdrawn competition
        // raises CompetitionUnavailable rather than the generic failure.
        if (response.status == 404 || response.status == 410) throw CompetitionUnavailable()
        val data = response.requireSuccess("\u53c2\u8d5b\u4f5c\u54c1\u6682\u65f6\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5").data
        val competition = data.get("competition") ?: error("\u6bd4\u8d5b\u89c4\u5219\u6570\u636e\u7f3a\u5931")
        // The rules must belong to the requested activity; a response for any other id raises an
        // error instead of being shown.
        if (competition.text("activityId") != activityId) error("\u6bd4\u8d5b\u6570\u636e\u4e0d\u5339\u914d\uff0c\u8bf7\u91cd\u8bd5")
        val rules = CompetitionRules(
            activityId = competition.text("activityId"),
            title = competition.text("title"),
            tag = competition.text("tag"),
            startsAt = competition.text("startsAt"),
            endsAt = competition.text("endsAt"),
            policy = parseCompetitionPolicy(competition.get("policy")),
            revision = competition.get("revision")?.intValue,
        )
        // A missing items array is an error, but an empty array is a valid empty page.
        val items = data.get("items")?.arrayValue?.map { it.parseListing() } ?: error("\u53c2\u8d5b\u4f5c\u54c1\u6570\u636e\u683c\u5f0f\u4e0d\u6b63\u786e")
        // An absent or non-boolean hasMore counts as false.
        return CompetitionEntries(rules, items, data.get("hasMore")?.boolValue == true, phase = data.text("phase"))
    }

    suspend fun competitionBallot(id: String, signedIn: Boolean): CompetitionBallot {
        val path = "/api/public/competitions/${id.encodeURLParameter()}/ballot"
        // Signed-in callers go through authGet; anonymous callers get the plain no-store request.
        val response = if (signedIn) authGet(path) else gateway.get(path, mapOf("Cache-Control" to "no-store"))
        return response.requireSuccess("\u6bd4\u8d5b\u7968\u6570\u8bfb\u53d6\u5931\u8d25").data.parseCompetitionBallot()
    }

    suspend fun allocateCompetitionVotes(id: String, workId: String, votes: Int): CompetitionBallot {
        val response = authPut("/api/public/competitions/${id.encodeURLParameter()}/ballot/${workId.encodeURLParameter()}", JsonValue.obj(mapOf("votes" to JsonValue.int(votes))))
        return response.requireSuccess("\u6295\u7968\u7ed3\u679c\u5f85\u6838\u5b9e").data.parseCompetitionBallot()
    }

    // ──────── 获奖数据 ────────
    private fun parseAwardEdition(v: JsonValue) = AwardEdition(
        id = v.text("id"),
        activityId = v.text("activityId"),
        title = v.text("title"),
        resultDate = v.text("resultDate"),
    )

    suspend fun awardEditions(page: Int): AwardEditions {
        val raw = gateway.get("/api/public/competition-awards?page=${page.coerceIn(0, 10_000)}", mapOf("Cache-Control" to "no-store"))
        val data = raw.requireSuccess("\u83b7\u5956\u540d\u5355\u6682\u65f6\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5").data
        val items = data.get("items")?.arrayValue?.map { parseAwardEdition(it) } ?: error("\u83b7\u5956\u671f\u6b21\u6570\u636e\u683c\u5f0f\u4e0d\u6b63\u786e")
        return AwardEditions(items, data.get("hasMore")?.boolValue == true)
    }
}
