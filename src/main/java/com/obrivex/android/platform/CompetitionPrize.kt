/*
 * Immutable record of one prize: code, name, quota, reward and submission cutoff.
 */
package com.obrivex.android.platform

data class CompetitionPrize(
    val code: String,
    val name: String,
    val quota: Int,
    val reward: String,
    val submissionsBefore: String,
)
