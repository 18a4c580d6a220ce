/*
 * Catalogs the built-in profile banners and converts between banner ids and URLs with a custom
 * scheme prefix. It chooses the banner URL to show in this order: the uploaded URL, then the
 * selected id, then the default id. It also maps a banner URL back to an entry to decide the text
 * colour. Every lookup goes through an exact id match against the catalog list.
 */
package com.obrivex.android.ui

import com.obrivex.android.resources.Res
import com.obrivex.android.resources.profile_banner_02
import com.obrivex.android.resources.profile_banner_06
import com.obrivex.android.resources.profile_banner_07
import com.obrivex.android.resources.profile_banner_anime_beach_a
import com.obrivex.android.resources.profile_banner_anime_beach_b
import com.obrivex.android.resources.profile_banner_anime_duo_crimson
import com.obrivex.android.resources.profile_banner_anime_duo_cyber
import com.obrivex.android.resources.profile_banner_default
import com.obrivex.android.resources.profile_banner_pixel_castle
import com.obrivex.android.resources.profile_banner_pixel_coast
import com.obrivex.android.resources.profile_banner_pixel_mecha
import com.obrivex.android.resources.profile_banner_pixel_sky

/**
 * isOfficialProfileBannerUrl repeats this literal instead of using the constant, so both must
 * change together.
 */
private const val OFFICIAL_PROFILE_BANNER_PREFIX = "official-profile-banner://"

/**
 * Lookups take the first entry with a matching id, so a duplicate id would hide the later entry.
 */
val OfficialProfileBanners = listOf(
    OfficialProfileBanner("default", "默认图 1", Res.drawable.profile_banner_default),
    OfficialProfileBanner("02", "默认图 2", Res.drawable.profile_banner_02),
    OfficialProfileBanner("06", "默认图 4", Res.drawable.profile_banner_06, prefersLightText = true),
    OfficialProfileBanner("07", "默认图 5", Res.drawable.profile_banner_07, prefersLightText = true),
    OfficialProfileBanner("pixel_sky", "像素·晴空浮岛", Res.drawable.profile_banner_pixel_sky),
    OfficialProfileBanner("pixel_coast", "像素·汽水海岸", Res.drawable.profile_banner_pixel_coast),
    OfficialProfileBanner("pixel_mecha", "像素·霓虹机甲", Res.drawable.profile_banner_pixel_mecha, prefersLightText = true),
    OfficialProfileBanner("pixel_castle", "像素·月下古堡", Res.drawable.profile_banner_pixel_castle, prefersLightText = true),
    OfficialProfileBanner("anime_beach_a", "二次元·晴海假日", Res.drawable.profile_banner_anime_beach_a),
    OfficialProfileBanner("anime_beach_b", "二次元·粉霞海湾", Res.drawable.profile_banner_anime_beach_b),
    OfficialProfileBanner("anime_duo_cyber", "二次元·蓝焰共振", Res.drawable.profile_banner_anime_duo_cyber, prefersLightText = true),
    OfficialProfileBanner("anime_duo_crimson", "二次元·绯月契约", Res.drawable.profile_banner_anime_duo_crimson, prefersLightText = true)
)

/**
 * Must match an id in the list, or the last fallback of resolvedProfileBannerUrl returns null.
 */
const val DEFAULT_PROFILE_BANNER_ID = "pixel_coast"

/**
 * Exact, case-sensitive match. A null id matches nothing, because every listed id is non-null.
 */
fun officialProfileBannerById(id: String?): OfficialProfileBanner? =
    OfficialProfileBanners.firstOrNull { it.id == id }

fun officialProfileBannerUrl(id: String?): String? =
    id?.trim()?.takeIf { officialProfileBannerById(it) != null }?.let { "$OFFICIAL_PROFILE_BANNER_PREFIX$it" }

/**
 * A blank upload is skipped. For example, ("nope", "") falls through both the upload and the
 * unknown id to the pixel_coast URL.
 */
fun resolvedProfileBannerUrl(selectedOfficialId: String?, uploadedUrl: String?): String? =
    uploadedUrl?.takeIf { it.isNotBlank() }
        ?: officialProfileBannerUrl(selectedOfficialId)
        ?: officialProfileBannerUrl(DEFAULT_PROFILE_BANNER_ID)

fun isOfficialProfileBannerUrl(url: String?): Boolean =
    url?.startsWith("official-profile-banner://") == true

/**
 * Accepts a prefixed URL, which is not trimmed, or a path ending in
 * "/api/public/profile-banners/07.png", which yields "07". A URL without that path becomes "",
 * which fails the .png check and yields null.
 */
fun officialProfileBannerFromUrl(url: String?): OfficialProfileBanner? {
    val id = when {
        url == null -> null
        url.startsWith(OFFICIAL_PROFILE_BANNER_PREFIX) -> url.removePrefix(OFFICIAL_PROFILE_BANNER_PREFIX)
        else -> url.substringAfter("/api/public/profile-banners/", "")
            .takeIf { it.endsWith(".png") }
            ?.removeSuffix(".png")
    }
    return officialProfileBannerById(id)
}

/**
 * Returns false for uploaded images, unknown ids and null.
 */
fun profileBannerPrefersLightText(url: String?): Boolean =
    officialProfileBannerFromUrl(url)?.prefersLightText == true
