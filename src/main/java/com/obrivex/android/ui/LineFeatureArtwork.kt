/*
 * Declares a fixed set of fourteen artwork constants in declaration order.
 */
package com.obrivex.android.ui

enum class LineFeatureArtwork {
    Creator,
    Competition,
    Announcement,
    Contact,
    System,
    Work,
    Payment,
    Community,
    Ranking,
    Cloud,
    More,
    About,
    Bell,
    Settings,
}
