/*
 * Caches one FontResource per font: each init_ function runs on the first read of its property,
 * and later reads return that same instance.
 */
package com.obrivex.android.resources

import org.jetbrains.compose.resources.FontResource

internal object CommonMainFont0 {
  public val competition_display: FontResource by lazy { init_competition_display() }

  public val more_game_display: FontResource by lazy { init_more_game_display() }

  public val rank_display: FontResource by lazy { init_rank_display() }

  public val taojin_rounded: FontResource by lazy { init_taojin_rounded() }
}
