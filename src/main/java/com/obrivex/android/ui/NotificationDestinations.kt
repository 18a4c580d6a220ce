/*
 * Turns a notification's raw link into a destination. The link must parse as an http or https URL
 * with a host and no user info. The destination is native when that host is one of the app's two
 * hosts.
 */
@file:JvmName("NotificationDestinationKt")

package com.obrivex.android.ui

import io.ktor.http.Url

fun notificationDestination(raw: String, type: String): NotificationDestination? {
    val url = notificationUrl(raw) ?: return null
    val native = url.host in setOf("www.app.example", "app.example")
    return NotificationDestination(
        url = url.toString(),
        path = url.encodedPath,
        comment = url.notificationComment(type),
        conversation = url.parameters["conversation"],
        native = native,
    )
}

private fun notificationUrl(raw: String): Url? {
    if (raw.isBlank()) return null
    // Root-relative paths are resolved against the site; protocol-relative ones are left as they are.
    val url = runCatching { Url(if (raw.startsWith("/") && !raw.startsWith("//")) "https://www.app.example$raw" else raw) }
        .getOrNull() ?: return null
    if (url.protocol.name !in setOf("https", "http") || url.host.isBlank() || url.user != null || url.password != null) return null
    return url
}

/**
 * A comment query parameter wins; otherwise a comments fragment, or a COMMENT or REPLY type in any
 * letter case, gives an empty string instead of null.
 */
private fun Url.notificationComment(type: String): String? =
    parameters["comment"]
        ?: if (fragment == "comments" || type.uppercase() in setOf("COMMENT", "REPLY")) "" else null
