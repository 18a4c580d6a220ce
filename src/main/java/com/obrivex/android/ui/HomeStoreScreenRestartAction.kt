/*
 * Holds every argument of one home store screen call so the Compose runtime can call it again as a
 * restart lambda. Invoking it passes these values unchanged to homeStoreScreenBlock, together with
 * the composer and force value supplied at that moment.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * changed, changed1 and defaults are bitmask arguments of the screen call and are passed back
 * exactly as they were captured.
 */
class HomeStoreScreenRestartAction(
    val vm: AppViewModel,
    val modifier: Modifier,
    val dimension: Float,
    val firstAction: Function0<*>,
    val secondAction: Function0<*>,
    val thirdAction: Function0<*>,
    val fourthAction: Function0<*>,
    val firstHandler: Function1<*, *>,
    val secondHandler: Function1<*, *>,
    val fifthAction: Function0<*>,
    val pairHandler: Function2<*, *, *>,
    val thirdHandler: Function1<*, *>,
    val fourthHandler: Function1<*, *>,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val fifthHandler: Function1<*, *>,
    val sixthAction: Function0<*>,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : (Composer, Int) -> Any? {
    // Runs the screen body again with the captured arguments when its scope recomposes.
    override fun invoke(composer: Composer, force: Int): Any? =
        homeStoreScreenBlock(
            vm, modifier, dimension, firstAction, secondAction, thirdAction, fourthAction, firstHandler,
            secondHandler, fifthAction, pairHandler, thirdHandler, fourthHandler, firstFlag, secondFlag,
            fifthHandler, sixthAction, changed, changed1, defaults, composer, force
        )
}
