package com.obrivex.android.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

internal object MainScaffoldContent18 {
    /**
     * The main page swipe's settle, run after each committed composition: the swipe measures
     * against this page, width and density, and a drag its gesture left unsettled settles on the
     * neighbouring page it previews (or back) through the swipe's own finish.
     */
    fun contentAction(
        swipeState: MainPageSwipeState,
        page: MainPage,
        density: Density,
        scope: BoxWithConstraintsScope,
        firstDpState: MutableState<Dp?>,
        handoff: MainPageMotionHandoff,
        secondDpState: MutableState<Dp?>,
        nextHandoff: MutableState<Float?>,
        firstOptionalFloatState: MutableState<Float?>,
        appVm: AppViewModel,
        darkStatusBar: Boolean,
        booleanState: State<Boolean>,
        firstFloatState: MutableState<Float>,
        secondFloatState: MutableState<Float>,
        secondOptionalFloatState: MutableState<Float?>,
        thirdOptionalFloatState: MutableState<Float?>,
        fourthOptionalFloatState: MutableState<Float?>,
        offsetState: MutableState<Offset?>,
    ) {
        swipeState.current = page
        // Swipe width is the constraint width in pixels, converted with the given density rather
        // than the ambient one.
        swipeState.width = with(density) { scope.maxWidth.toPx() }
        swipeState.density = density.density
        if (booleanState.value && swipeState.preview != null && !swipeState.touching && !swipeState.settling) {
            swipeState.finish()
        }
    }
}
