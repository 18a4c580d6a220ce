/*
 * Holds the arguments for CommunityFilterBar and repeats that call when invoked with a Composer
 * and an Int, which are appended after the stored fields in declaration order. The stored changed,
 * changed1 and default values are forwarded untouched.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class `CommunityScreenKtExternalLambda-86`(
    val `$model`: AppViewModel,
    val `$modifier`: Modifier,
    val `$containerTopInset`: Float,
    val `$onDismiss`: () -> Unit,
    val `$onSelect`: (String?) -> Unit,
    val `$onClear`: () -> Unit,
    val `$featuredOnly`: Boolean,
    val `$likedOnly`: Boolean,
    val `$selectedCategory`: Long,
    val `$onRefresh`: () -> Unit,
    val `$onInputChanged`: (String) -> Unit,
    val `$changed`: Int,
    val `$changed1`: Int,
    val `$default`: Int
) : Function2<Composer, Int, Unit> {
  override operator fun invoke(composer: Composer, changed: Int) {
    // featuredOnly and likedOnly are adjacent Booleans, so swapping their order would still
    // compile.
    CommunityFilterBar(
        `$model`,
        `$modifier`,
        `$containerTopInset`,
        `$onDismiss`,
        `$onSelect`,
        `$onClear`,
        `$featuredOnly`,
        `$likedOnly`,
        `$selectedCategory`,
        `$onRefresh`,
        `$onInputChanged`,
        `$changed`,
        `$changed1`,
        `$default`,
        composer,
        changed,
    )
  }
}
