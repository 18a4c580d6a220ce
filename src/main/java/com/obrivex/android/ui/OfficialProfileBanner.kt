/*
 * Describes one built-in profile banner, with its display label, drawable and a text-contrast
 * hint.
 */
package com.obrivex.android.ui

import org.jetbrains.compose.resources.DrawableResource

data class OfficialProfileBanner(
    val id: String,
    val label: String,
    val drawable: DrawableResource,
    val prefersLightText: Boolean = false
) {
    /**
     * Derived only from id. For example, "02" gives "drawable/profile_banner_02.png".
     */
    internal val assetPath: String
        get() = "drawable/profile_banner_$id.png"
}
