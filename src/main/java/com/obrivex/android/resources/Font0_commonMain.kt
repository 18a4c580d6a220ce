/*
 * Makes each font reachable two ways: by an extension property on Res.font that forwards to the
 * cached CommonMainFont0 value, and by name through the collector that fills the allFontResources
 * map. Each init_ function builds a FontResource whose id is "font:" plus the name. That resource
 * has one ResourceItem with an empty qualifier set and a path under this module's composeResources
 * directory.
 */
package com.obrivex.android.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("competition_display", CommonMainFont0.competition_display)
  map.put("more_game_display", CommonMainFont0.more_game_display)
  map.put("rank_display", CommonMainFont0.rank_display)
  map.put("taojin_rounded", CommonMainFont0.taojin_rounded)
}

/**
 * The first read of this getter runs init_competition_display through the lazy property.
 */
public val Res.font.competition_display: FontResource
  get() = CommonMainFont0.competition_display

@OptIn(InternalResourceApi::class)
internal fun init_competition_display(): FontResource = FontResource(
  "font:competition_display", setOf(
    ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/font/competition_display.otf", -1, -1),
  )
)

public val Res.font.more_game_display: FontResource
  get() = CommonMainFont0.more_game_display

@OptIn(InternalResourceApi::class)
internal fun init_more_game_display(): FontResource = FontResource(
  "font:more_game_display", setOf(
    ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/font/more_game_display.otf", -1, -1),
  )
)

public val Res.font.rank_display: FontResource
  get() = CommonMainFont0.rank_display

@OptIn(InternalResourceApi::class)
internal fun init_rank_display(): FontResource = FontResource(
  "font:rank_display", setOf(
    ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/font/rank_display.ttf", -1, -1),
  )
)

public val Res.font.taojin_rounded: FontResource
  get() = CommonMainFont0.taojin_rounded

@OptIn(InternalResourceApi::class)
internal fun init_taojin_rounded(): FontResource = FontResource(
  "font:taojin_rounded", setOf(
    ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/font/taojin_rounded.ttf", -1, -1),
  )
)
