package com.obrivex.android.platform

/**
 * Pending work-detail link, identified by its slug.
 */
class PendingWorkLink(val slug: String)
