/*
 * Supplies a fixed client version and the platform label ANDROID.
 */
package com.obrivex.android.platform

fun activityClientVersion(): String = "1.3.41"

fun activityClientPlatform(): String = "ANDROID"
