/*
 * Holds one frame of the launch animation channels produced by TaojinMotion.
 */
package com.obrivex.android.ui

internal data class TaojinPose(
    val charge: Float,
    val lift: Float,
    val reveal: Float,
    val shake: Float,
    val rebound: Float,
    val portalPop: Float,
    val burst: Float,
    val flash: Float,
    val portalTilt: Float,
)
