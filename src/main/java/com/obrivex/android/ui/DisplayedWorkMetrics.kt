package com.obrivex.android.ui

/**
 * Value holder for the like, favorite and view counts shown for a work.
 */
internal data class DisplayedWorkMetrics(val likes: Long, val favorites: Long, val views: Long)
