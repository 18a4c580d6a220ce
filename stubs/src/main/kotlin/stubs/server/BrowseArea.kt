// Stand-in server: browsing the works store — ranking snapshots, category tiers for discovery,
// official picks, creator search, the Android package download of a work and the page a run
// session's launchUrl opens. It reads the works,
// votes and accounts that WorksArea and AuthArea keep.
package stubs.server

import io.ktor.http.ContentType
import io.ktor.server.application.call
import io.ktor.server.request.host
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

class BrowseArea(val works: WorksArea) {
    /** Work ids the editors picked, in slot order; the other slots of the twelve stay empty. */
    val picks = mutableListOf("1", "2", "3", "4")
    private val zone = ZoneId.of("Asia/Shanghai")

    /** Start of the window that ends at [until]: the Beijing midnight of whole days back, or of the same date six months back. */
    fun windowStart(until: Instant, days: Int): Instant? {
        val day = until.atZone(zone).toLocalDate()
        return when (days) {
            7, 30 -> day.minusDays(days - 1L).atStartOfDay(zone).toInstant()
            180 -> day.minusMonths(6).atStartOfDay(zone).toInstant()
            else -> null
        }
    }

    /** The ranked rows of one metric, best first, each with the score the app checks. */
    fun ranking(metric: String, days: Int, size: Int, until: Instant): List<Map<String, Any?>> {
        val rows = works.works.values.mapNotNull { w ->
            val gold = w.votes.values.count { it == "GOLD" }
            val dirt = w.votes.values.count { it == "DIRT" }
            val votes = gold + dirt
            val published = Instant.parse(w.publishedAt)
            val extra: Map<String, Any?> = when (metric) {
                "TRENDING" -> mapOf("rankingMetricValue" to (w.views + w.likes.size * 2 + w.shares).toDouble())
                "DOWNLOAD" -> mapOf("rankingMetricValue" to w.downloads.toDouble())
                // A gold (dirt) shelf lists only works that have at least one gold (dirt) vote.
                "LIKE", "DIRT" -> if ((if (metric == "LIKE") gold else dirt) == 0) return@mapNotNull null else {
                    val percent = 100.0 * (if (metric == "LIKE") gold else dirt) / votes
                    mapOf("rankingMetricValue" to percent, "rankingVotePercent" to percent, "rankingVoteCount" to votes)
                }
                "UPDATE" -> mapOf("rankingUpdateDays" to ChronoUnit.DAYS.between(published, until).coerceAtLeast(0))
                else -> if (published < until) emptyMap() else return@mapNotNull null
            }
            w to extra
        }
        val sorted = when (metric) {
            "NEW" -> rows.sortedByDescending { it.first.publishedAt }
            "UPDATE" -> rows.sortedByDescending { it.second["rankingUpdateDays"] as Long }
            else -> rows.sortedByDescending { it.second["rankingMetricValue"] as Double }
        }
        return sorted.take(size).map { (w, extra) -> (works.listing(w) as kotlinx.serialization.json.JsonObject).toMap() + extra }
    }

    /** Categories of one channel split into HOT, NORMAL and COLD by their works' views. */
    fun tiers(channel: String, codes: List<String>): Map<String, Any?> {
        val ranked = codes.sortedByDescending { code -> works.works.values.filter { it.category == code }.sumOf { it.views } }
        val sizes = (0..2).map { ranked.size / 3 + if (it < ranked.size % 3) 1 else 0 }
        var at = 0
        val tiers = listOf("HOT" to "热门", "NORMAL" to "正常", "COLD" to "冷门").mapIndexed { i, (key, label) ->
            val part = ranked.subList(at, at + sizes[i]).also { at += sizes[i] }
            mapOf("key" to key, "label" to label, "categories" to part.map { code ->
                val index = works.categories.indexOfFirst { it.first == code }
                mapOf("id" to "${index + 1}", "code" to code, "name" to works.categories[index].second, "channel" to channel, "parentCode" to "")
            })
        }
        return mapOf("channel" to channel, "tiers" to tiers)
    }
}

fun Routing.browseRoutes(area: BrowseArea) {
    val works = area.works
    get("/api/apps/rankings/snapshot") {
        val p = call.request.queryParameters
        val metric = p["metric"].orEmpty()
        val days = p["days"]?.toIntOrNull() ?: 0
        if (metric !in setOf("TRENDING", "DOWNLOAD", "LIKE", "DIRT", "NEW", "UPDATE")) return@get call.badRequest("排行榜类型不正确")
        val until = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        val rows = area.ranking(metric, days, (p["size"]?.toIntOrNull() ?: 50).coerceIn(1, 50), until)
        call.ok(obj("metric" to metric, "days" to days, "timeZone" to "Asia/Shanghai", "from" to area.windowStart(until, days)?.toString(),
            "until" to until.toString(), "items" to rows))
    }
    get("/api/apps/meta/category-tiers") {
        val now = System.currentTimeMillis()
        val codes = works.categories.map { it.first }
        call.ok(obj("serverTime" to now, "stale" to false, "snapshot" to mapOf(
            "version" to 1, "revision" to "r${now / 3_600_000}", "generatedAt" to now - 1000, "nextRefreshAt" to now + 3_600_000,
            "channels" to listOf("GAME", "APP").map { channel -> area.tiers(channel, codes.filter { works.channel(it) == channel }) },
        )))
    }
    get("/api/public/official-picks") {
        val count = (call.request.queryParameters["slotCount"]?.toIntOrNull() ?: 12).coerceIn(10, 12)
        call.ok(obj("slots" to (1..count).map { position ->
            mapOf("position" to position, "app" to area.picks.getOrNull(position - 1)?.let(works.works::get)?.let { works.listing(it) })
        }))
    }
    get("/api/public/search") {
        val p = call.request.queryParameters
        val q = p["q"].orEmpty().trim()
        val page = p["page"]?.toIntOrNull() ?: 0
        val size = (p["size"]?.toIntOrNull() ?: 20).coerceIn(1, 50)
        val creators = works.works.values.map { it.authorId }.distinct().mapNotNull(works.auth.accounts::get)
            .filter { q.isEmpty() || it.displayName.contains(q, ignoreCase = true) }
        call.ok(obj("groups" to listOf(mapOf("type" to "CREATOR", "hasMore" to (creators.size > (page + 1) * size),
            "items" to creators.drop(page * size).take(size).map { a ->
                mapOf("id" to a.id, "type" to "CREATOR", "title" to a.displayName, "imageUrl" to a.avatarUrl,
                    "summary" to "${works.works.values.count { it.authorId == a.id }} 个作品")
            }))))
    }
    post("/api/apps/{id}/download") {
        call.requireUser(works.auth) ?: return@post
        val w = works.works[call.parameters["id"]] ?: return@post call.notFound()
        if (call.request.queryParameters["platform"] != "APK") return@post call.badRequest("不支持的平台")
        if (!w.apk) return@post call.badRequest("作品尚未开放本地下载")
        w.downloads++
        call.ok(obj("kind" to "APK", "url" to "https://${call.request.host()}/api/public/apk/${w.id}.apk", "fileName" to "work-${w.id}.apk"))
    }
    // The page a run session's launchUrl points at: a small work that says it has started.
    get("/play/{id}/index.html") {
        val w = works.works[call.parameters["id"]] ?: return@get call.notFound()
        call.respondText("<!doctype html><html><head><meta charset=\"utf-8\"><title>${w.name}</title></head>" +
            "<body><h1>${w.name}</h1><p id=\"state\">running</p></body></html>", ContentType.Text.Html)
    }
    get("/api/public/apk/{file}") {
        val id = call.parameters["file"].orEmpty().removeSuffix(".apk")
        works.works[id]?.takeIf { it.apk } ?: return@get call.notFound()
        call.respondBytes("PK\u0003\u0004work-$id".toByteArray(), ContentType.parse("application/vnd.android.package-archive"))
    }
}
