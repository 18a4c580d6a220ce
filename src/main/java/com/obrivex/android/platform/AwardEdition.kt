/*
 * Immutable value for one award edition, linked to an activity through activityId.
 */
package com.obrivex.android.platform

data class AwardEdition(
    val id: String,
    val activityId: String,
    val title: String,
    val resultDate: String,
)
