/*
 * Binds the orientation controller to an Activity's requestedOrientation. It also maps runtime
 * orientation names to Android constants, with portrait as the fallback.
 */
package com.obrivex.android.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import com.obrivex.android.R
import java.util.Locale

internal const val ANDROID_SHELL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

/**
 * Keeps one controller per window in a decor view tag, so repeated calls share the same request
 * map and saved orientation.
 */
internal fun Activity.runtimeOrientationController(): RuntimeOrientationController {
    val root = window.decorView
    val existing = root.getTag(R.id.runtime_orientation_controller) as? RuntimeOrientationController
    if (existing != null) return existing
    val controller = RuntimeOrientationController(
        readOrientation = { requestedOrientation },
        writeOrientation = { requestedOrientation = it }
    )
    root.setTag(R.id.runtime_orientation_controller, controller)
    return controller
}

/**
 * Matching ignores case under the root locale, so "Landscape" gives landscape and an unknown name
 * such as "portrait" gives the shell orientation.
 */
internal fun androidRuntimeOrientation(orientation: String): Int = when (
    orientation.lowercase(Locale.ROOT)
) {
    "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    "video-landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    "auto" -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
    else -> ANDROID_SHELL_ORIENTATION
}
