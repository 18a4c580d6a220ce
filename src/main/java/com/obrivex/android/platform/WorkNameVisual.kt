/*
 * Bundles an id, order and priority with an optional badge, honor and label.
 */
package com.obrivex.android.platform

public data class WorkNameVisual(
    val id: String,
    val order: Int,
    val priority: Int,
    val badge: WorkBadge? = null,
    val honor: WorkHonor? = null,
    val label: String = ""
)
