/*
 * Tracks one ad request through a forward-only sequence of phases. Each transition returns false
 * and leaves the phase unchanged when called out of order, while close works from any phase except
 * CLOSED.
 */
package com.obrivex.android.ui



class MobileAdRequestLifecycle {
    private enum class Phase { INITIALIZING, LOADING, PRESENTING, SHOWN, CLOSED }

    private var phase = Phase.INITIALIZING

    val disposed get() = phase == Phase.CLOSED
    val showing get() = phase == Phase.SHOWN
    val presenting get() = phase == Phase.PRESENTING
    val loading get() = phase == Phase.LOADING
    val initializing get() = phase == Phase.INITIALIZING

    fun load(): Boolean {
        if (!initializing) return false
        phase = Phase.LOADING
        return true
    }

    fun present(): Boolean {
        if (!loading) return false
        phase = Phase.PRESENTING
        return true
    }

    fun shown(): Boolean {
        // Shown is accepted straight from loading as well as from presenting, so formats that
        // display without a present step still reach SHOWN.
        if (!loading && !presenting) return false
        phase = Phase.SHOWN
        return true
    }

    fun close(): Boolean {
        if (disposed) return false
        phase = Phase.CLOSED
        return true
    }
}

// True when the creative covers at least three quarters of the screen height.
fun splashCreativeFits(creativeHeight: Int, screenHeight: Int): Boolean {
    // Example: a 1800 creative on a 2400 screen gives 7200 >= 7200, so true. Long math keeps large
    // heights from overflowing Int.
    return screenHeight > 0 && creativeHeight > 0 && creativeHeight.toLong() * 4L >= screenHeight.toLong() * 3L
}
