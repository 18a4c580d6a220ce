/*
 * Captures status and navigation bar visibility plus the system bar behaviour so they can be put
 * back later. restore sets the behaviour first, then shows or hides each bar type separately to
 * match the saved flags.
 */
package com.obrivex.android.ui

import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal data class RuntimeSystemBarsState(
    val statusVisible: Boolean,
    val navigationVisible: Boolean,
    val behavior: Int,
) {
    fun restore(controller: WindowInsetsControllerCompat) {
        controller.systemBarsBehavior = behavior
        if (statusVisible) controller.show(WindowInsetsCompat.Type.statusBars())
        else controller.hide(WindowInsetsCompat.Type.statusBars())
        if (navigationVisible) controller.show(WindowInsetsCompat.Type.navigationBars())
        else controller.hide(WindowInsetsCompat.Type.navigationBars())
    }
}
