/*
 * Defines twelve internal drawable accessors on Res.drawable without generated resource code. Each
 * getter passes its own name to appArtwork. That builds a DrawableResource whose id is "drawable:"
 * plus the name. Its single ResourceItem has an empty qualifier set and points at that name's PNG
 * in the package's composeResources drawable folder. The file-wide opt-in is needed because
 * DrawableResource and ResourceItem are constructed directly here, and both are
 * InternalResourceApi.
 */
@file:OptIn(InternalResourceApi::class)

package com.obrivex.android.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

// Placeholder art for AppArtwork's bundled covers (the original images were not shipped): each
// name is one small solid-colour PNG under composeResources/.../drawable.
private fun appArtwork(name: String) = DrawableResource(
    "drawable:$name",
    setOf(ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/$name.png", -1, -1)),
)

/**
 * Every read builds a fresh DrawableResource, and the name must equal the PNG's base name:
 * app_artwork_chat resolves to id drawable:app_artwork_chat and the path
 * .../drawable/app_artwork_chat.png.
 */
internal val Res.drawable.app_artwork_calendar: DrawableResource get() = appArtwork("app_artwork_calendar")
internal val Res.drawable.app_artwork_charts: DrawableResource get() = appArtwork("app_artwork_charts")
internal val Res.drawable.app_artwork_chat: DrawableResource get() = appArtwork("app_artwork_chat")
internal val Res.drawable.app_artwork_commerce: DrawableResource get() = appArtwork("app_artwork_commerce")
internal val Res.drawable.app_artwork_fitness: DrawableResource get() = appArtwork("app_artwork_fitness")
internal val Res.drawable.app_artwork_lifestyle: DrawableResource get() = appArtwork("app_artwork_lifestyle")
internal val Res.drawable.app_artwork_media: DrawableResource get() = appArtwork("app_artwork_media")
internal val Res.drawable.app_artwork_notes: DrawableResource get() = appArtwork("app_artwork_notes")
internal val Res.drawable.app_artwork_smart_home: DrawableResource get() = appArtwork("app_artwork_smart_home")
internal val Res.drawable.app_artwork_system_ui: DrawableResource get() = appArtwork("app_artwork_system_ui")
internal val Res.drawable.app_artwork_weather: DrawableResource get() = appArtwork("app_artwork_weather")
internal val Res.drawable.app_artwork_writing: DrawableResource get() = appArtwork("app_artwork_writing")
