/*
 * Fetches pages from 1 upward through load, skipping blank or repeated ids, and picks one listing
 * that supports the mobile runtime uniformly at random; returns null when none qualify.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.ProfilePage
import kotlin.random.Random
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun selectTaojinGame(
    random: Random = Random.Default,
    load: suspend (Int) -> ProfilePage<AppListing>,
): AppListing? {
    // Ids already seen on any page, so a listing repeated across pages is counted once and gets no
    // extra chance.
    val seen = mutableSetOf<String>()
    var selected: AppListing? = null
    var eligibleCount = 0
    var page = 1

    while (true) {
        // Stops between page loads once the caller's coroutine is cancelled.
        currentCoroutineContext().ensureActive()
        val response = load(page)
        var advancedItem = false
        for (listing in response.items) {
            if (listing.id.isBlank() || !seen.add(listing.id)) continue
            advancedItem = true
            if (!listing.supportsMobileRuntime()) continue

            // Reservoir sampling: each eligible listing is kept with probability 1/eligibleCount.
            eligibleCount++
            if (random.nextInt(eligibleCount) == 0) {
                selected = listing
            }
        }

        if (!response.hasMore) return selected
        // A page that claims more results but has no new id would loop forever, so this throws
        // IllegalStateException instead.
        check(advancedItem) { "新品列表分页异常，请重试" }
        page++
    }
}
