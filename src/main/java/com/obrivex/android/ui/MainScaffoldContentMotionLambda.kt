package com.obrivex.android.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/**
 * Zero-argument callback that captures the scaffold's swipe, motion and layout state and hands all
 * of it to MainScaffoldContent18.contentAction.
 */
class MainScaffoldContentMotionLambda(
    val swipeState: MainPageSwipeState,
    val page: MainPage,
    val density: Density,
    val scope: BoxWithConstraintsScope,
    val firstDpState: MutableState<Dp?>,
    val handoff: MainPageMotionHandoff,
    val secondDpState: MutableState<Dp?>,
    val nextHandoff: MutableState<Float?>,
    val firstOptionalFloatState: MutableState<Float?>,
    val appVm: AppViewModel,
    val darkStatusBar: Boolean,
    val booleanState: State<Boolean>,
    val firstFloatState: MutableState<Float>,
    val secondFloatState: MutableState<Float>,
    val secondOptionalFloatState: MutableState<Float?>,
    val thirdOptionalFloatState: MutableState<Float?>,
    val fourthOptionalFloatState: MutableState<Float?>,
    val offsetState: MutableState<Offset?>,
) : Function0<Unit> {
    override fun invoke() {
        // State holders are passed as holders rather than values, so their current values are seen
        // when contentAction runs, not when this object was built.
        MainScaffoldContent18.contentAction(
            swipeState,
            page,
            density,
            scope,
            firstDpState,
            handoff,
            secondDpState,
            nextHandoff,
            firstOptionalFloatState,
            appVm,
            darkStatusBar,
            booleanState,
            firstFloatState,
            secondFloatState,
            secondOptionalFloatState,
            thirdOptionalFloatState,
            fourthOptionalFloatState,
            offsetState,
        )
    }
}
