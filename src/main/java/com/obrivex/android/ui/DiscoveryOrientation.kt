/*
 * Filters app listings by orientation: a blank or "auto" listing matches every option, otherwise
 * its trimmed, lowercased value must equal the option's value.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AppListing

enum class DiscoveryOrientation(val label: String, val value: String) {
    Auto("自适应", "auto"),
    Landscape("横屏", "landscape"),
    Portrait("竖屏", "portrait");

    fun matches(app: AppListing): Boolean {
        val orientation = app.mobileOrientation.trim().lowercase().ifBlank { "auto" }
        return orientation == "auto" || orientation == value
    }
}
