/*
 * Lays out page content to fill the incoming constraints, keeping hidden pages composed but
 * unplaced and stripped of semantics. Each page local is ANDed with observeLocals and the parent's
 * value, so an unobserved page reports false for all three locals to its descendants.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.semantics.clearAndSetSemantics

/**
 * True when this composition subtree is a displayed page, false for retained holders.
 */
internal val LocalPageDisplayed: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

@Composable
internal fun RetainedPage(
    displayed: Boolean,
    modifier: Modifier = Modifier,
    /**
     * Measures the children even while the page is not displayed.
     */
    premeasure: Boolean = false,
    /**
     * When false, the page locals handed to the content are all false.
     */
    observeLocals: Boolean = displayed,
    content: @Composable () -> Unit,
) {
    // ANDing with the parent value means a page inside a hidden holder is never reported
    // displayed.
    val pageDisplayed = observeLocals && LocalPageDisplayed.current
    // Only displayed pages get pageMotionInput; hidden ones expose no semantics at all.
    val inputModifier = if (displayed) Modifier.pageMotionInput(observeLocals) else Modifier.clearAndSetSemantics { }
    Layout(
        modifier = modifier.then(inputModifier),
        content = {
            val pageMotionActive = observeLocals && LocalPageMotionActive.current
            val pageBackEnabled = observeLocals && LocalPageBackEnabled.current
            CompositionLocalProvider(
                LocalPageDisplayed provides pageDisplayed,
                LocalPageMotionActive provides pageMotionActive,
                LocalPageBackEnabled provides pageBackEnabled,
                content = content,
            )
        },
    ) { measurables, constraints ->
        val placeables = when {
            // With premeasure, hidden children are still measured but not placed.
            displayed || premeasure -> measurables.map { it.measure(constraints) }
            else -> emptyList()
        }
        // The size is the maximum constraints even when hidden, and every displayed child sits at
        // the origin.
        layout(constraints.maxWidth, constraints.maxHeight) {
            if (displayed) placeables.forEach { it.placeRelative(0, 0) }
        }
    }
}
