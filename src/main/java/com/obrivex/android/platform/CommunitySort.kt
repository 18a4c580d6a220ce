/*
 * Lists the feed orderings, each with a wire value equal to its name.
 */
package com.obrivex.android.platform

enum class CommunitySort(val wireValue: String) {
    LATEST("LATEST"),
    HOT("HOT"),
    FOLLOWING("FOLLOWING"),
}
