/*
 * Review totals with an average rating; each per-star count defaults to zero.
 */
package com.obrivex.android.platform

data class ReviewStats(
    val totalCount: Long, val avgRating: Double,
    val count5: Long = 0, val count4: Long = 0, val count3: Long = 0, val count2: Long = 0, val count1: Long = 0,
)
