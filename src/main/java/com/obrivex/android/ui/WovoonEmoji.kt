package com.obrivex.android.ui

internal data class WovoonEmoji(val index: Int, val label: String) {
    /**
     * Only label goes into the token; index takes no part in it.
     */
    val token: String get() = "[无丸$label]"
}
