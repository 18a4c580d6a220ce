/*
 * Totals shown on the creator studio summary, one count per metric.
 */
package com.obrivex.android.platform

data class CreatorStudioSummary(
    val works: Long,
    val plays: Long,
    val likes: Long,
    val deployments: Long,
    val pendingReview: Long,
    val orders: Long
)
