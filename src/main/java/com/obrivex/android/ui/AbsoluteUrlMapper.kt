package com.obrivex.android.ui

// Resolves site-relative paths against the portal host; absolute values pass through.
internal object AbsoluteUrlMapper : (String) -> String {
    override fun invoke(value: String): String = if (value.startsWith("/")) "https://www.creator-portal.example$value" else value
}
