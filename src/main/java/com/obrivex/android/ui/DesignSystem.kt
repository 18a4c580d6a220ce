package com.obrivex.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.AppMediaAsset
import com.obrivex.android.resources.Res
import com.obrivex.android.resources.app_artwork_calendar
import com.obrivex.android.resources.app_artwork_charts
import com.obrivex.android.resources.app_artwork_chat
import com.obrivex.android.resources.app_artwork_commerce
import com.obrivex.android.resources.app_artwork_fitness
import com.obrivex.android.resources.app_artwork_lifestyle
import com.obrivex.android.resources.app_artwork_media
import com.obrivex.android.resources.app_artwork_notes
import com.obrivex.android.resources.app_artwork_smart_home
import com.obrivex.android.resources.app_artwork_system_ui
import com.obrivex.android.resources.app_artwork_weather
import com.obrivex.android.resources.app_artwork_writing
import com.obrivex.android.resources.default_user_avatar
import kotlin.ranges.coerceIn
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/**
 * Returns an empty string when the listing has no non-blank image URL.
 */
fun AppListing.previewImageUrl(): String = previewImageUrls().firstOrNull().orEmpty()

fun AppListing.previewImageUrls(): List<String> {
    val screenshotMediaUrls = media
        .filterNot { asset: AppMediaAsset -> asset.type.contains("VIDEO", ignoreCase = true) }
        .map { asset -> asset.url }
    // Priority order is non-video media, then screenshots, then cover, then icon. Blank URLs are
    // dropped, and distinct() keeps the first occurrence, so a URL that repeats later does not
    // move down the list.
    return (screenshotMediaUrls + screenshots + listOf(coverUrl, iconUrl))
        .filter { url -> url.isNotBlank() }
        .distinct()
}

fun AppListing.mobileFeedPreviewImageUrl(): String = previewImageUrl()

fun AppListing.mobileFeedPreviewImageUrls(): List<String> = previewImageUrls()

@Composable
fun DefaultUserAvatar(
    modifier: Modifier = Modifier,
    contentDescription: String = "默认头像",
) {
    Image(
        painter = painterResource(Res.drawable.default_user_avatar),
        contentDescription = contentDescription,
        modifier = modifier.clip(CircleShape),
        contentScale = ContentScale.Crop,
    )
}

@Composable
fun AppArtwork(
    title: String,
    categoryName: String,
    categoryCode: String,
    coverUrl: String,
    modifier: Modifier = Modifier,
    corner: Dp = AppCorners.cardRadius,
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(corner.coerceIn(0.dp, AppCorners.cardRadius)))
            .background(AppPalette.accentSoft),
        contentAlignment = Alignment.TopStart,
    ) {
        val imageUrl = coverUrl
        // A whitespace-only cover counts as missing and uses the bundled artwork.
        if (imageUrl.isNotBlank()) {
            AsyncImage(
                model = imageUrl,
                contentDescription = title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // No cover: fall back to a bundled artwork picked from the title and category.
            Image(
                painter = painterResource(appArtworkResource(title, categoryName, categoryCode)),
                contentDescription = title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

private fun appArtworkResource(
    title: String,
    categoryName: String,
    categoryCode: String,
): DrawableResource {
    val id = title.lowercase()
    // Name and code are joined with a space, so a keyword in either one matches.
    val category = "$categoryName $categoryCode".lowercase()
    // First match wins, so title keywords outrank category keywords. For example, a title
    // containing "weather" picks the weather art whatever the category. Matching is by substring,
    // so "note" also matches "notes" or "notebook". A title and category with no keyword,
    // including empty ones, fall through to the commerce art.
    return when {
        "chat" in id || "message" in id -> Res.drawable.app_artwork_chat
        "calendar" in id -> Res.drawable.app_artwork_calendar
        "note" in id -> Res.drawable.app_artwork_notes
        "weather" in id -> Res.drawable.app_artwork_weather
        "fitness" in id -> Res.drawable.app_artwork_fitness
        "commerce" in id -> Res.drawable.app_artwork_commerce
        "chart" in id || "investment" in id -> Res.drawable.app_artwork_charts
        "translate" in id || "translator" in id -> Res.drawable.app_artwork_writing
        "map" in id || "navigation" in id -> Res.drawable.app_artwork_media
        "search" in id || "discovery" in id -> Res.drawable.app_artwork_smart_home
        "主动智能" in category || "proactive" in category -> Res.drawable.app_artwork_lifestyle
        "系统增强" in category || "system" in category -> Res.drawable.app_artwork_system_ui
        "媒体" in category || "media" in category -> Res.drawable.app_artwork_media
        "天气" in category || "weather" in category -> Res.drawable.app_artwork_weather
        "知识" in category || "research" in category -> Res.drawable.app_artwork_smart_home
        "出行" in category || "travel" in category -> Res.drawable.app_artwork_lifestyle
        else -> Res.drawable.app_artwork_commerce
    }
}
