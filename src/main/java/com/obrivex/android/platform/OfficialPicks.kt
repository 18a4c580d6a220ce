/*
 * Turns a gateway response into position-ordered official pick slots, throwing
 * IllegalStateException on any malformed data. parseOfficialPicks takes the validated slot array
 * and, for each slot, checks its position and parses its app with the supplied parser. It tracks
 * the positions and app ids already seen, so any repeat fails. officialPicks binds that parser to
 * the API's parseListing.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

private const val OFFICIAL_PICK_DATA_ERROR = "推荐数据暂时不可用，请稍后重试"

/**
 * The slot array must hold either 10 or this many entries.
 */
const val OFFICIAL_PICK_SLOT_COUNT = 12

fun parseOfficialPicks(
    response: GwResponse,
    parseApp: (JsonValue) -> AppListing,
): List<OfficialPickSlot> {
    val slots = officialPickSlots(response)
    // Unique positions within 1..size force each position to appear exactly once; empty slots add
    // no id.
    val positions = mutableSetOf<Int>()
    val appIds = mutableSetOf<String>()
    return slots
        .map { slot ->
            val position = officialPickPosition(slot, slots.size)
            check(positions.add(position)) { OFFICIAL_PICK_DATA_ERROR }
            val app = officialPickApp(slot, parseApp)
            if (app != null) {
                check(appIds.add(app.id)) { OFFICIAL_PICK_DATA_ERROR }
            }
            OfficialPickSlot(position = position, app = app)
        }
        .sortedBy { it.position }
}

private fun officialPickSlots(response: GwResponse): List<JsonValue> {
    // Needs both a transport-level ok and a boolean success flag equal to true.
    check(response.ok && (response.body.get("success") as? JsonValue.Bool)?.value == true) {
        "推荐加载失败，请稍后重试"
    }
    val slots = response.body.get("data")?.get("slots")?.arrayValue
    // Size must be exactly 10 or 12; for example, 11 slots fail.
    check(slots != null && slots.size in intArrayOf(10, OFFICIAL_PICK_SLOT_COUNT)) {
        OFFICIAL_PICK_DATA_ERROR
    }
    return slots
}

private fun officialPickPosition(slot: JsonValue, slotCount: Int): Int {
    val position = (slot.get("position") as? JsonValue.Num)?.value
    // Must be whole and in range: 3.5 fails because 3.0 != 3.5, and 11 fails when there are 10
    // slots.
    check(position != null && position.toInt() in 1..slotCount && position == position.toInt().toDouble()) {
        OFFICIAL_PICK_DATA_ERROR
    }
    return position.toInt()
}

private fun officialPickApp(slot: JsonValue, parseApp: (JsonValue) -> AppListing): AppListing? {
    // A missing "app" key is an error, while an explicit null marks an empty slot.
    val app = slot.get("app") ?: error(OFFICIAL_PICK_DATA_ERROR)
    if (app.isNull) return null
    check(app is JsonValue.Obj) { OFFICIAL_PICK_DATA_ERROR }
    val parsed = parseApp(app)
    // A blank id is rejected, since ids drive duplicate detection.
    check(parsed.id.isNotBlank()) { OFFICIAL_PICK_DATA_ERROR }
    return parsed
}

internal suspend fun officialPicks(api: PlatformApi, response: GwResponse): List<OfficialPickSlot> =
    parseOfficialPicks(response, api::parseListing)
