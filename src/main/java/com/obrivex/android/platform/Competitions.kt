/*
 * Turns server JSON into competition models. parseCompetitionPolicy accepts a schema-version-1
 * policy, given either directly or as an embedded JSON string, and fills most absent fields with
 * empty strings or zero. parseCompetitionBallot demands every field except status and throws on
 * any that is missing. Neither function keeps state.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

fun parseCompetitionPolicy(value: JsonValue?): CompetitionPolicy? {
    if (value == null || value.isNull) return null
    // A blank string is treated as no policy, just like null, so it never reaches JsonValue.parse.
    if (value.stringValue?.isBlank() == true) return null
    // The policy may arrive as an embedded JSON string; fall back to the value itself otherwise.
    val parsedRoot = value.stringValue?.takeIf(String::isNotBlank)?.let { raw ->
        JsonValue.parse(raw)
    } ?: value
    val version = parsedRoot.get("schemaVersion")?.intValue
        ?: throw IllegalStateException("比赛规则版本不受支持，请更新 APP")
    check(version == 1L) { "比赛规则版本不受支持，请更新 APP" }
    fun text(name: String) = parsedRoot[name]?.stringValue.orEmpty()
    fun instant(value: JsonValue?) = when {
        // Numeric instants are taken as epoch seconds and scaled to milliseconds, so 1.5 becomes
        // 1500 ms; any other value falls back to its string form or empty.
        value is JsonValue.Num -> isoInstant((value.value * 1_000).toLong())
        else -> value?.stringValue.orEmpty()
    }
    fun amount(value: JsonValue?) = value?.doubleValue?.let {
        // Whole amounts drop the fraction, so 20.0 gives "20" while 20.5 stays "20.5"; a missing
        // amount gives an empty string.
        if (it == it.toLong().toDouble()) it.toLong().toString() else it.toString()
    }.orEmpty()
    // A missing prizes array throws, but an empty array is accepted and gives no prizes.
    val prizes = parsedRoot["prizes"]?.arrayValue?.map { value ->
        CompetitionPrize(
            code = value["code"]?.stringValue.orEmpty(),
            name = value["name"]?.stringValue.orEmpty(),
            quota = value["quota"]?.intValue?.toInt() ?: 0,
            reward = if (value["rewardKind"]?.stringValue == "CASH") "${amount(value["cashAmount"])} 元 / 份"
            else value["rewardDescription"]?.stringValue.orEmpty().ifBlank {
                // Used only when the reward is not CASH and its description is blank.
                if (value["rewardKind"]?.stringValue == "RESOURCE") "资源权益" else "其他奖励"
            },
            submissionsBefore = instant(value["submissionsBefore"])
        )
    } ?: throw IllegalStateException("比赛奖项数据缺失")
    // acceptingEntries is false only when explicitly false, while requireApprovedSubmission is
    // true only when explicitly true.
    return CompetitionPolicy(
        theme = text("theme"),
        entryMode = text("entryMode"),
        acceptingEntries = parsedRoot["acceptingEntries"]?.boolValue != false,
        requireApprovedSubmission = parsedRoot["requireApprovedSubmission"]?.boolValue == true,
        maxAwardsPerAuthor = parsedRoot["maxAwardsPerAuthor"]?.intValue?.toInt() ?: 0,
        cashBudget = amount(parsedRoot["cashBudget"]),
        resultsFrom = instant(parsedRoot["resultsFrom"]),
        resultsBy = instant(parsedRoot["resultsBy"]),
        eligibilityNotes = text("eligibilityNotes"),
        judgingNotes = text("judgingNotes"),
        prizes = prizes,
        selectionMode = text("selectionMode"),
        detailNotice = text("detailNotice").trim(),
        awardDisplay = text("awardDisplay")
    )
}

fun parseCompetitionBallot(value: JsonValue): CompetitionBallot {
    // Throws IllegalArgumentException when the object is missing or any entry is not an integer.
    fun counts(name: String) =
        requireNotNull(value[name]?.objectValue).mapValues { requireNotNull(it.value.intValue).toInt() }
    return CompetitionBallot(
        open = requireNotNull(value["open"]?.boolValue),
        remaining = requireNotNull(value["remaining"]?.intValue).toInt(),
        freezesAt = requireNotNull(parseComplianceInstant(value["freezesAt"]?.stringValue.orEmpty())),
        mine = counts("mine"),
        totals = counts("totals"),
        ranks = requireNotNull(value["ranking"]?.arrayValue).associate {
            // If an appId repeats, associate keeps the last rank seen.
            requireNotNull(it["appId"]?.stringValue) to requireNotNull(it["rank"]?.intValue).toInt()
        },
        status = value["status"]?.stringValue.orEmpty()
    )
}
