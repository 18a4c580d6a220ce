/*
 * Holds one announcement's id, title, plain and HTML content, level, publish time and target URL.
 */
package com.obrivex.android.platform

data class OfficialAnnouncement(
    val id: String,
    val title: String,
    val content: String,
    val contentHtml: String,
    val level: String,
    val publishAt: String,
    val targetUrl: String,
)
