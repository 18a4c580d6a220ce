package com.obrivex.android.ui

import com.obrivex.android.runtime.provideAppRuntime

/**
 * One page of a discovery shelf. The official shelf is the editors' pick slots; every other shelf
 * pages the catalogue in its sort, narrowed to the selected category (or major channel), to
 * Android packages on the local shelf and to the time range where the shelf offers one, with the
 * gateway's discovery contract checked. Category names are filled in from the store categories.
 */
internal suspend fun loadDiscoveryPage(query: DiscoveryQuery, page: Int): DiscoveryPage {
    val api = provideAppRuntime().api
    if (query.shelf == RealDiscoveryShelf.Official) return officialPicksPage(api.officialPicks())
    val categoryCode = (query.category ?: query.root)?.code?.takeIf { it.isNotBlank() } ?: query.major?.rootCode
    val loaded = loadFilteredDiscoveryPage(query, page) { requested ->
        api.listStorePage(
            page = requested,
            size = 20,
            sort = query.shelf.apiSort,
            targetDevice = null,
            techStack = null,
            q = null,
            categoryId = (query.category ?: query.root)?.id,
            categoryCode = categoryCode,
            authorId = null,
            order = "desc",
            seed = query.selectionSeed,
            onlineOnly = true,
            androidDownloadOnly = query.shelf == RealDiscoveryShelf.Downloadable,
            publishedDays = if (query.shelf.hasTimeFilter) query.timeRange.days else 0,
            verifyDiscoveryRules = true,
            awaitCategoryNames = true,
        )
    }
    val categories = api.fetchCategories()
    return loaded.copy(entries = loaded.entries.map { it.copy(app = it.app.withDiscoveryCategory(categories)) })
}
