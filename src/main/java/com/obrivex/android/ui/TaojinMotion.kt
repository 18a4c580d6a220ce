/*
 * Maps one launch timeline value t, nominally 0..1, to the animation channels gathered by pose. A
 * separate closing call decays a captured pose towards rest as its own progress runs from 0 to 1.
 * OpenMillis and CloseMillis name the two durations.
 */
package com.obrivex.android.ui

import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin

/**
 * Easing curves for the launch animation, all driven by one timeline value.
 */
internal object TaojinMotion {
    const val OpenMillis: Int = 1_400
    const val CloseMillis: Int = 220

    /**
     * Smoothstep 3t² - 2t³ on a clamped input, so 0 gives 0, 0.5 gives 0.5 and 1 gives 1, with a
     * flat slope at both ends.
     */
    private fun smooth(value: Float): Float {
        val t = value.coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }

    fun reveal(t: Float): Float = smooth((t - 0.36f) / 0.24f)

    /**
     * Rises over 0..0.23, then falls back to 0 by t = 0.41.
     */
    fun charge(t: Float): Float = if (t < 0.23f) smooth(t / 0.23f) else 1f - smooth((t - 0.23f) / 0.18f)

    fun lift(t: Float): Float {
        // value runs from -1 to 0. At -1 the polynomial is -3.4 + 2.4 + 1 = 0, at -0.5 it is about
        // 1.175, an overshoot, and at 0 it is 1.
        val value = ((t - 0.24f) / 0.46f).coerceIn(0f, 1f) - 1f
        return value * value * value * 3.4f + value * value * 2.4f + 1f
    }

    fun shake(t: Float): Float {
        // The phase 3t + 28t² makes the frequency climb from 3 to 59 cycles per unit t. charge
        // then limits the shake to the charge window.
        val wave = sin((2f * Math.PI.toFloat()) * (3f * t + 28f * t * t))
        return wave * charge(t)
    }

    fun rebound(t: Float): Float {
        // Gives 2.5 half-damped oscillations after t = 0.30, faded fully to 0 over the last 20% of
        // that span.
        val value = ((t - 0.30f) / 0.70f).coerceIn(0f, 1f)
        return sin(Math.PI.toFloat() * 5f * value) *
            exp(-4.5f * value) *
            (1f - smooth((value - 0.80f) / 0.20f))
    }

    /** Ease-out with overshoot; never drops below zero. */
    fun portalPop(t: Float): Float {
        // The same overshoot shape as lift, starting at 0 and ending at 1, over t = 0.38..0.80.
        val value = ((t - 0.38f) / 0.42f).coerceIn(0f, 1f) - 1f
        return value * value * value * 3f + value * value * 2f + 1f
    }

    /**
     * Swings from -14 to 10 over the same window as portalPop.
     */
    fun portalTilt(t: Float): Float = -14f + 24f * smooth((t - 0.38f) / 0.42f)

    fun burst(t: Float): Float = ((t - 0.31f) / 0.60f).coerceIn(0f, 1f)

    /**
     * Peaks at 1 at t = 0.32 after a quick rise from 0.285, then fades out by 0.45.
     */
    fun flash(t: Float): Float =
        if (t < 0.32f) smooth((t - 0.285f) / 0.035f)
        else 1f - smooth((t - 0.32f) / 0.13f)

    /** Squared sine, so it fades in and out over the life span. */
    fun ambientAlpha(life: Float): Float =
        sin(life.coerceIn(0f, 1f) * Math.PI.toFloat()).pow(2) * 0.78f

    fun pose(t: Float): TaojinPose =
        TaojinPose(
            charge = charge(t),
            lift = lift(t),
            reveal = reveal(t),
            shake = shake(t),
            rebound = rebound(t),
            portalPop = portalPop(t),
            burst = burst(t),
            flash = flash(t),
            portalTilt = portalTilt(t),
        )

    /**
     * Decays [from] towards rest as [progress] goes from 0 to 1. A burst that
     * is still running carries on towards completion; the tilt is kept.
     */
    fun closing(from: TaojinPose, progress: Float): TaojinPose {
        val value = progress.coerceIn(0f, 1f)
        // charge and rebound use this full-length fade. The other channels fade over shorter or
        // delayed windows.
        val gather = 1f - smooth(value)
        return TaojinPose(
            charge = from.charge * gather,
            lift = from.lift * (1f - smooth((value - 0.16f) / 0.84f)),
            reveal = from.reveal * (1f - smooth(value / 0.58f)),
            shake = from.shake * (1f - smooth(value / 0.32f)),
            rebound = from.rebound * gather,
            portalPop = from.portalPop * (1f - smooth(value / 0.78f)),
            burst = if (from.burst <= 0f || from.burst >= 1f) 1f
            else (from.burst + value).coerceAtMost(1f),
            flash = from.flash * (1f - smooth(value / 0.22f)),
            portalTilt = from.portalTilt,
        )
    }
}
