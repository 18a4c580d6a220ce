/*
 * One page of bullet comments, with paging counts; publicTotal takes the value of total unless
 * given.
 */
package com.obrivex.android.platform

data class BulletCommentPage(
    val records: List<BulletComment>,
    val total: Long,
    val page: Int,
    val size: Int,
    val publicTotal: Long = total,
)
