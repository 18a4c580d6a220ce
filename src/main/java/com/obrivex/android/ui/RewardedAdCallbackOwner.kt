package com.obrivex.android.ui

/** Retains at most one rewarded-ad object and destroys it once closed. */
internal class RewardedAdCallbackOwner<T : Any>(private val destroy: (T) -> Unit) {
    private var current: T? = null
    private var presented: Boolean = false
    private var closed: Boolean = false

    fun loaded(ad: T): Boolean {
        // An ad arriving after close is destroyed at once, since no later close would release it.
        if (closed) {
            destroy(ad)
            return false
        }
        // A repeated callback for the presented ad is ignored; only another ad is destroyed.
        if (presented) {
            if (ad !== current) destroy(ad)
            return false
        }
        current?.takeIf { it !== ad }?.let(destroy)
        current = ad
        return true
    }

    fun cached(ad: T): Boolean {
        if (!loaded(ad)) return false
        // Marks presented so later loads are refused.
        presented = true
        return true
    }

    fun close() {
        if (closed) return
        closed = true
        val retained = current
        current = null
        retained?.let(destroy)
    }
}
