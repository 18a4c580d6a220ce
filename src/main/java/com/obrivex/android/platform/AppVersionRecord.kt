/*
 * Immutable record describing one app version and whether it is the current one.
 */
package com.obrivex.android.platform

data class AppVersionRecord(
    val id: String,
    val versionName: String,
    val tagline: String,
    val releaseNotes: String = "",
    val compatibility: String,
    val currentVersion: Boolean,
    val publishedAt: String,
)
