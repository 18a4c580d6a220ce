/*
 * One numbered page of reviews, with its page, size and overall total.
 */
package com.obrivex.android.platform

data class ReviewPage(
    val records: List<AppReview>,
    val total: Long,
    val page: Int,
    val size: Int,
)
