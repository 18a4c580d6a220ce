package com.obrivex.android.ui

/** Application identity and API origin. */
data class AppIdentity(
    val name: String,
    val versionName: String,
    val versionCode: Int,
    val packageName: String,
    val certificateMd5: String,
    val apiOrigin: String,
    val filingNumber: String?,
)
