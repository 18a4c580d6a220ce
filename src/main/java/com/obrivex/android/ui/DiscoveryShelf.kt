package com.obrivex.android.ui

/**
 * File-private enum pairing three shelf values with display labels.
 */
private enum class DiscoveryShelf(val label: String) {
    Hot("热门"),
    New("新品"),
    OpenSource("开源")
}
