/*
 * Sorts one app's honors and turns a JSON array into checked honor records, enforcing non-blank
 * text, known medal names, hex colors and numeric ranges.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

/** Honors of one app, ordered by their order value, then by id. */
public fun matchingWorkHonors(items: List<WorkHonor>, appId: String): List<WorkHonor> =
    items.filter { it.appId == appId }.sortedWith(compareBy<WorkHonor>({ it.order }, { it.id }))

/**
 * Throws IllegalStateException when the value is not an array or an item breaks any check, so one
 * bad item rejects the whole list.
 */
public fun parseWorkHonors(value: JsonValue): List<WorkHonor> = checkNotNull(value.arrayValue).map { item ->
    fun text(key: String): String = item.text(key).also { check(it.isNotBlank()) }
    // Requires # plus six hex digits, such as #1A2b3C.
    fun color(key: String): String = text(key).also { check(Regex("#[0-9a-fA-F]{6}").matches(it)) }
    fun number(key: String, range: IntRange): Int {
        val number = checkNotNull(item[key]?.doubleValue)
        // Rejects fractions: 12.5 truncates to 12, which no longer equals 12.5.
        return number.toInt().also { check(number == it.toDouble() && it in range) }
    }
    val medal = text("medal").also { check(it in setOf("NONE", "GOLD", "SILVER", "BRONZE")) }
    val order = checkNotNull(item["order"]?.doubleValue).also { check(it >= 0.0 && it <= 999.0 && it == it.toInt().toDouble()) }.toInt()
    WorkHonor(text("id"), text("appId"), text("editionId"), text("editionName"), text("prizeName"),
        medal, order,
        checkNotNull(item["detailEnabled"]?.boolValue), checkNotNull(item["suffixEnabled"]?.boolValue), color("background"), color("foreground"), color("border"),
        number("radius", 0..12), number("fontSize", 10..24))
}
