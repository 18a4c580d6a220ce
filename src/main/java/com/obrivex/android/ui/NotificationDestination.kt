/*
 * Holds a notification link's parsed target, built from its URL.
 */
package com.obrivex.android.ui

data class NotificationDestination(
    val url: String,
    val path: String,
    val comment: String?,
    val conversation: String?,
    val native: Boolean,
)
