/*
 * Maps each of three times of day to a pair of drawable asset paths, one for the ranking artwork
 * and one for the community artwork.
 */
package com.obrivex.android.ui

enum class MoreArtworkPeriod(
    val ranking: String,
    val community: String
) {
    Morning(
        ranking = "drawable/more_ranking_pixel_sunrise.png",
        community = "drawable/more_community_pixel_morning.png"
    ),
    Dusk(
        ranking = "drawable/more_ranking_pixel_quest.png",
        community = "drawable/more_community_pixel_tavern.png"
    ),
    Night(
        ranking = "drawable/more_ranking_pixel_night.png",
        community = "drawable/more_community_pixel_night.png"
    )
}
