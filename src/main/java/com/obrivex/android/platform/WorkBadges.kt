/*
 * Turns a JSON badge board into validated badges, picks up to three badges that apply to a work,
 * and merges badges with honor groups into an ordered list of name visuals. The parser checks
 * every field and throws on the first bad value. The matcher and the visual builder both break
 * ties on order, then source, then id. The default official badge below is the reference the
 * parser compares entries against.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

/**
 * An entry whose id and source both equal this badge's has its name and label normalized to these
 * values by the parser.
 */
val defaultOfficialBadge = WorkBadge(
    id = "official-pick",
    name = "官方推荐",
    label = "推荐",
    enabled = true,
    source = "OFFICIAL_PICK",
    categories = emptyList(),
    appearance = "SEAL",
    background = "#F5A000",
    foreground = "#FFFFFF",
    border = "#F5A000",
    radius = 3,
    fontSize = 11,
    order = 2
)

fun matchingWorkBadges(
    board: WorkBadgeBoard,
    officialPick: Boolean,
    category: String,
    workId: String = ""
): List<WorkBadge> {
    // Board alias keys must be lowercase to match. An unknown category gives null, so no CATEGORY
    // badge matches.
    val canonicalCategory = board.categoryAliases[category.trim().lowercase()]
    return board.badges
        .filter { badge ->
            badge.enabled && when (badge.source) {
                "OFFICIAL_PICK" -> officialPick
                "OFFICIAL_SELECTION" -> workId in board.selectedAppIds
                "CATEGORY" -> canonicalCategory != null && canonicalCategory in badge.categories
                else -> false
            }
        }
        .sortedWith(compareBy<WorkBadge> { it.order }
            .thenBy { badge -> badge.source != "OFFICIAL_SELECTION" }
            .thenBy { it.id })
        .take(3)
}

fun parseWorkBadgeBoard(value: JsonValue): WorkBadgeBoard {
    // Accepts only whole numbers in range. For radius, 3.5 and 13 both throw.
    fun JsonValue.number(key: String, min: Int, max: Int): Int {
        val raw = this.get(key)?.doubleValue ?: error("标识数值缺失")
        check(raw in min.toDouble()..max.toDouble() && raw == raw.toInt().toDouble()) { "标识数值无效" }
        return raw.toInt()
    }

    val revision = value.get("revision")?.doubleValue ?: error("标识版本缺失")
    check(revision in 0.0..9007199254740991.0 && revision == revision.toLong().toDouble())
    val aliases = checkNotNull(value.get("categoryAliases")?.objectValue)
        .mapValues { checkNotNull(it.value.stringValue) }
    val badges = checkNotNull(value.get("badges")?.arrayValue)
    // A board with more than 41 badges fails to parse as a whole.
    check(badges.size <= 41)
    val ids = mutableSetOf<String>()
    val parsed = badges.map { item ->
        val id = item.text("id")
        // Set.add returns false for a repeated id, so duplicates abort the parse.
        check(id.isNotBlank() && ids.add(id))
        val source = item.text("source")
        check(source in setOf("OFFICIAL_PICK", "OFFICIAL_SELECTION", "CATEGORY"))
        val appearance = item.text("appearance")
        check(appearance in setOf("SEAL", "TEXT"))
        val label = item.text("label")
        check(label.isNotBlank() && label.length <= 8)
        // Colors keep this order, and the constructor below reads them by index 0 to 2.
        val colors = listOf("background", "foreground", "border").map { key ->
            item.text(key).also { check(it.matches(Regex("#[0-9a-fA-F]{6}"))) }
        }
        val isDefaultOfficial =
            id == defaultOfficialBadge.id && source == defaultOfficialBadge.source
        // The replacement happens only on an exact text match for the default entry, and any other
        // name is kept as given.
        val name = item.text("name").let {
            if (isDefaultOfficial && it == "官方精选") defaultOfficialBadge.name else it
        }
        val displayLabel = label.let {
            if (isDefaultOfficial && it == "精选") defaultOfficialBadge.label else it
        }
        WorkBadge(
            id,
            name,
            displayLabel,
            checkNotNull(item.get("enabled")?.boolValue),
            source,
            checkNotNull(item.get("categories")?.arrayValue).map { checkNotNull(it.stringValue) },
            appearance,
            colors[0],
            colors[1],
            colors[2],
            item.number("radius", 0, 12),
            item.number("fontSize", 10, 14),
            item.number("order", 0, 999)
        )
    }
    // This list is optional. When it is absent the set is empty, so OFFICIAL_SELECTION badges
    // never match.
    val selected = value.get("selectedAppIds")?.arrayValue.orEmpty().map { checkNotNull(it.stringValue) }.toSet()
    return WorkBadgeBoard(revision.toLong(), parsed, aliases, selected)
}

fun workNameVisuals(badges: List<WorkBadge>, honors: List<WorkHonor>): List<WorkNameVisual> {
    val honorItems = honors
        .filter { it.suffixEnabled && it.medal != "NONE" }
        .sortedWith(compareBy<WorkHonor> { it.order }.thenBy { it.id })
    // The first honor per medal, in sorted order, represents its group, and every title for that
    // medal is joined into the label.
    val honorGroups = honorItems.distinctBy { it.medal }.map { first ->
        val groupTitle = honorItems
            .filter { it.medal == first.medal }
            .joinToString("；") { it.title }
        WorkNameVisual(first.id, first.order, 2, honor = first, label = groupTitle)
    }
    // On equal order, selection badges (priority 0) come before other badges (1), which come
    // before honor groups (2), and id breaks any remaining tie.
    return badges.map {
        WorkNameVisual(it.id, it.order, if (it.source == "OFFICIAL_SELECTION") 0 else 1, badge = it)
    }.plus(honorGroups).sortedWith(compareBy<WorkNameVisual> { it.order }
        .thenBy { it.priority }
        .thenBy { it.id })
}
