package com.obrivex.android.ui

/** Integer surface bounds of a runtime ad. */
data class RuntimeAdBounds(val left: Int, val top: Int, val width: Int, val height: Int)
