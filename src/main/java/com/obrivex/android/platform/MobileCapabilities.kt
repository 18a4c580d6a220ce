/*
 * Two boolean community flags for the mobile platform, both false by default.
 */
package com.obrivex.android.platform

data class MobileCapabilities(
    val communityScore: Boolean = false,
    val communityPeriods: Boolean = false,
)
