/*
 * Loads one page of a discovery query by delegating to loadDiscoveryPage.
 */
package com.obrivex.android.ui

private suspend fun discoverPageLoad(query: DiscoveryQuery, page: Int): DiscoveryPage =
    loadDiscoveryPage(query, page)
