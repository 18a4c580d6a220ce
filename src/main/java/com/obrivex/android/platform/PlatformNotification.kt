/*
 * Holds one notification's text, target link, creation time string and read flag, identified by
 * id.
 */
package com.obrivex.android.platform

data class PlatformNotification(
    val id: String,
    val type: String,
    val title: String,
    val content: String,
    val targetUrl: String,
    val createdAt: String,
    val read: Boolean,
)
