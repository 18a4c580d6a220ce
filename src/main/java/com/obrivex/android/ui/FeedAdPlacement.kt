/*
 * Lists the two feed ad placements.
 */
package com.obrivex.android.ui

enum class FeedAdPlacement {
    Recommendation,
    Discovery
}
