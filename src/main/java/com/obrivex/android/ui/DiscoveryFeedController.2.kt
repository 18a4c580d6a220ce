package com.obrivex.android.ui

import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.Category
import com.obrivex.android.platform.OfficialPickSlot
import com.obrivex.android.platform.ProfilePage
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal val RealDiscoveryShelf.hasTimeFilter: Boolean
    get() = this == RealDiscoveryShelf.New ||
        this == RealDiscoveryShelf.Hot ||
        this == RealDiscoveryShelf.Downloadable ||
        this == RealDiscoveryShelf.OpenSource

/**
 * Matches by code or id when a code is present, otherwise by name; blank fields never match. An
 * unmatched listing is returned unchanged.
 */
internal fun AppListing.withDiscoveryCategory(categories: List<Category>): AppListing {
    val category = categories.firstOrNull {
        (categoryCode.isNotBlank() && (it.code == categoryCode || it.id == categoryCode)) ||
            (categoryName.isNotBlank() && it.name == categoryName)
    } ?: return this
    // Returns the same instance when nothing differs, avoiding a copy.
    if (categoryName == category.name && categoryCode == category.code) return this
    return copy(categoryName = category.name, categoryCode = category.code)
}

internal suspend fun loadFilteredDiscoveryPage(
    query: DiscoveryQuery,
    page: Int,
    load: suspend (Int) -> ProfilePage<AppListing>,
): DiscoveryPage {
    coroutineContext.ensureActive()
    var currentPage = page
    var loaded = load(currentPage)
    // Keep fetching until a page yields visible items or the source has no more pages.
    while (true) {
        // Entries are keyed by id, so duplicates are dropped and the first occurrence is kept.
        val unique = loaded.items.distinctBy { it.id }
        val visible = unique.filter { item ->
            query.orientation?.matches(item) != false &&
                (query.shelf != RealDiscoveryShelf.OpenSource || item.openSource) &&
                (query.shelf != RealDiscoveryShelf.Downloadable || item.androidDownloadAvailable)
        }
        // An empty page is returned only once the source is exhausted. The page field reports the
        // last page fetched, which can be past the one requested.
        if (visible.isNotEmpty() || !loaded.hasMore) {
            return DiscoveryPage(
                entries = visible.map { DiscoveryEntry(it.id, it) },
                hasMore = loaded.hasMore,
                lastPage = currentPage,
            )
        }
        currentPage += 1
        coroutineContext.ensureActive()
        loaded = load(currentPage)
    }
}

internal fun officialPicksPage(slots: List<OfficialPickSlot>): DiscoveryPage {
    val entries = slots.mapNotNull { slot ->
        val app = slot.app ?: return@mapNotNull null
        DiscoveryEntry(key = "official-${slot.position}", app = app)
    }
    return DiscoveryPage(entries = entries, officialSlots = slots)
}
