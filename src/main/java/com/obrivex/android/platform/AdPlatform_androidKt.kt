/*
 * Reports the fixed platform name ANDROID for this build target.
 */
package com.obrivex.android.platform

internal fun adPlatform(): String = "ANDROID"
