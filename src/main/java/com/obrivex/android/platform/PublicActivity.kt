/*
 * Derives an activity's display tag, competition window and phase labels from explicit fields,
 * falling back to parsing its content text. phase builds on competitionWindow, and time values go
 * through parseComplianceInstant; an unparseable time gives a default label rather than an error.
 */
package com.obrivex.android.platform

data class PublicActivity(
    val id: String,
    val title: String,
    val content: String,
    val targetUrl: String,
    val publishAt: String = "",
    val expireAt: String = "",
    val tag: String = "",
    val startsAt: String = "",
    val endsAt: String = "",
    val tagConfigured: Boolean = false,
    val policy: CompetitionPolicy? = null,
    val status: String = "PUBLISHED",
    val archivedAt: String = ""
) {
    val isCompetition: Boolean
        get() = targetUrl.startsWith("/activities/competitions/")

    val displayTag: String
        get() {
            // A configured tag wins even when blank; otherwise HTML tags are stripped, a labelled
            // tag line in the content is searched, surrounding quote marks are trimmed, and the
            // title is the last resort.
            if (tagConfigured || tag.isNotBlank()) return tag.trim()
            val plainText = content.replace(Regex("<[^>]+>"), "")
            return Regex("(?:本期)?(?:比赛|参赛)标签\\s*[：:]\\s*([^\\r\\n，,。；;（）()]+)")
                .find(plainText)
                ?.groupValues
                ?.get(1)
                ?.trim()
                ?.trim('“', '”', '「', '」', '『', '』', '"')
                ?: title
        }

    fun activityPhase(now: Long): String = when {
        // Only expireAt decides here, so a missing or unparseable expiry counts as ongoing.
        targetUrl == "/activities/creator-incentive" || status == "ENDED" -> "已结束"
        else ->
        parseComplianceInstant(expireAt)?.let { if (it <= now) "已结束" else "进行中" } ?: "进行中"
    }

    fun phase(now: Long): String {
        // Archive, ended status and a passed expiry end the phase before the window is examined.
        if (archivedAt.isNotBlank() || status == "ENDED") return "征集已结束"
        parseComplianceInstant(expireAt)?.let { if (it <= now) return "征集已结束" }
        val window = competitionWindow()
        val windowStartMillis = window?.first?.let(::parseComplianceInstant)
        // The end is inclusive of its last minute, so round up to the start of the next minute.
        val windowEndMillis = window?.second?.let(::parseComplianceInstant)?.let {
            val minuteMillis = 60_000L
            ((it / minuteMillis) * minuteMillis) + minuteMillis
        }
        // A missing, unparseable or zero-length window yields the pending-schedule label.
        if (windowStartMillis == null || windowEndMillis == null || windowEndMillis <= windowStartMillis) {
            return "赛程待公布"
        }
        return when {
            now < windowEndMillis -> when {
                // Inside the window, a paused policy outranks the not-started checks, and a
                // publishAt still in the future also keeps it not started.
                policy?.acceptingEntries == false -> "暂停新参赛"
                status == "DRAFT" || now < windowStartMillis -> "尚未开赛"
                else -> parseComplianceInstant(publishAt)
                    ?.takeIf { it > now }
                    ?.let { "尚未开赛" }
                    ?: "征集中"
            }
            else -> "征集已结束"
        }
    }

    fun competitionWindow(): Pair<String, String>? {
        if (startsAt.isNotBlank() && endsAt.isNotBlank()) return startsAt to endsAt
        val match = Regex(
            "本期征集时间为(\\d{4})年(\\d{1,2})月(\\d{1,2})日至(?:(\\d{4})年)?(\\d{1,2})月(\\d{1,2})日",
        ).find(content) ?: return null
        val values = match.groupValues
        // Without an explicit end year, an end month before the start month rolls over into the next year.
        val endYear = values[4].ifBlank {
            (values[1].toInt() + if (values[5].toInt() < values[2].toInt()) 1 else 0).toString()
        }
        val start = "${values[1]}-${values[2].padStart(2, '0')}-${values[3].padStart(2, '0')}"
        val end = "$endYear-${values[5].padStart(2, '0')}-${values[6].padStart(2, '0')}"
        // Example: 2024年12月20日至1月10日 gives 2024-12-20T00:00:00+08:00 to 2025-01-10T23:59:00+08:00,
        // which phase treats as ending at 2025-01-11 00:00.
        return "${start}T00:00:00+08:00" to "${end}T23:59:00+08:00"
    }
}
