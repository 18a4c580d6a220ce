package com.obrivex.android.ui

/** An image model that asks for the original media at [url], without the resized variant. */
data class OriginalMediaImage(val url: String)
