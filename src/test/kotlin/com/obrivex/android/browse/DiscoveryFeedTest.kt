/*
 * Loads discover shelves through DiscoveryFeedController with loadDiscoveryPage against
 * TestServer, and checks the official, hot-by-category and new-by-week results.
 */
package com.obrivex.android.browse

import com.obrivex.android.TestServer
import com.obrivex.android.platform.Category
import com.obrivex.android.ui.DiscoveryFeedController
import com.obrivex.android.ui.DiscoveryQuery
import com.obrivex.android.ui.DiscoveryTimeRange
import com.obrivex.android.ui.RealDiscoveryShelf
import com.obrivex.android.ui.loadDiscoveryPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The discover shelves as the feed controller loads them from the stand-in. */
@RunWith(RobolectricTestRunner::class)
class DiscoveryFeedTest {
    /**
     * Reads TestServer.server when the test instance is built, before any load.
     */
    init { TestServer.server }

    /**
     * Each load builds a fresh IO scope and controller, activates the query, and returns the first
     * state that is loaded or carries an error. withTimeout throws if no such state arrives within
     * 20,000 ms, and the finally block cancels the scope either way, so no controller work
     * outlives the call.
     */
    private fun load(query: DiscoveryQuery) = runBlocking {
        val scope = CoroutineScope(Dispatchers.IO)
        try {
            val controller = DiscoveryFeedController(scope, load = ::loadDiscoveryPage)
            controller.setActive(query, true)
            withTimeout(20_000) { controller.state.first { it.loaded || it.error != null } }
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun officialHotCategoryAndTimeRangeShelves() {
        val official = load(DiscoveryQuery(RealDiscoveryShelf.Official))
        assertNull(official.error)
        assertEquals(listOf("1", "2", "3", "4"), official.entries.map { it.app.id })

        val puzzle = load(DiscoveryQuery(RealDiscoveryShelf.Hot, category = Category("1", "puzzle", "益智")))
        assertTrue(puzzle.entries.isNotEmpty())
        // Every entry must carry the category's name 益智, and hasMore false means the shelf reports
        // no further page.
        assertTrue(puzzle.entries.all { it.app.categoryName == "益智" })
        assertFalse(puzzle.hasMore)

        // Every stand-in work was published months ago, so the last week's shelf is empty.
        assertTrue(load(DiscoveryQuery(RealDiscoveryShelf.New, timeRange = DiscoveryTimeRange.Week)).entries.isEmpty())
    }
}
