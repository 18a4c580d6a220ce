package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import org.junit.Assert.assertEquals
import org.junit.Test

/** The badge board as the gateway sends it: each badge carries its own radius, fontSize and order. */
class WorkBadgeBoardTest {
    @Test
    fun aBoardWithOneBadgeParses() {
        val board = parseWorkBadgeBoard(JsonValue.parse(
            """{"revision":3,"categoryAliases":{"益智":"PUZZLE"},"badges":[{"id":"puzzle","name":"益智","label":"益智",
            |"enabled":true,"source":"CATEGORY","categories":["PUZZLE"],"appearance":"TEXT","background":"#FFFFFF",
            |"foreground":"#000000","border":"#CCCCCC","radius":4,"fontSize":12,"order":5}]}""".trimMargin()
        ))
        assertEquals(listOf(Triple(4, 12, 5)), board.badges.map { Triple(it.radius, it.fontSize, it.order) })
    }
}
