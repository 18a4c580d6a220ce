/*
 * Holds one system notification's text, read flag, type, business reference and optional
 * preformatted time label.
 */
package com.obrivex.android.ui

data class SystemMessage(
    val id: String,
    val title: String,
    val body: String,
    val time: Long,
    val read: Boolean = false,
    val type: String = "SYSTEM",
    val bizRef: String = "",
    val timeLabel: String = "",
)
