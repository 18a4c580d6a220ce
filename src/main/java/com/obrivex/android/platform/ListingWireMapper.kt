package com.obrivex.android.platform

import kotlin.text.Regex

/**
 * Matches a script or style block with its contents, case-insensitively and across newlines.
 */
private val listingHiddenHtml = Regex("""(?is)<(?:script|style)\b[^>]*>.*?</(?:script|style)>""")

private val listingHtmlTag = Regex("""(?is)<[^>]+>""")

private val listingWhitespace = Regex("""\s+""")

/**
 * The extension may be followed by a query or fragment.
 */
private val listingVideoUrl = Regex(

    """(?i).+\.(mp4|webm|mov)([?#].*)?$""",

)

private val listingCategoryCode = Regex("""[a-zA-Z0-9_-]+""")

private val listingMediaTypes = setOf(

    "SCREENSHOT",

    "VIDEO",

    "PORTRAIT_COVER",

    "PORTRAIT_VIDEO",

    "LANDSCAPE_COVER",

    "LANDSCAPE_VIDEO",

    "DETAIL_VIDEO",

)
