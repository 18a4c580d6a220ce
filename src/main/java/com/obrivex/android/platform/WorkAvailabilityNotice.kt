package com.obrivex.android.platform

/** The play-route note shown on a work's detail page. */
data class WorkAvailabilityNotice(val title: String, val message: String)
