/*
 * Names one activity and its time span; policy and revision default to null.
 */
package com.obrivex.android.platform

data class CompetitionRules(
    val activityId: String,
    val title: String,
    val tag: String,
    val startsAt: String,
    val endsAt: String,
    val policy: CompetitionPolicy? = null,
    val revision: Long? = null,
)
