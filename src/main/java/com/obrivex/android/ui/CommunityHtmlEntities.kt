package com.obrivex.android.ui

private val communityHtmlEntity = Regex("&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|amp|lt|gt|quot|apos|nbsp);")

/** Text of a community post's HTML with its character references decoded; unknown ones stay as written. */
internal fun decodeCommunityHtmlEntities(value: String): String = communityHtmlEntity.replace(value) { match ->
    val name = match.groupValues[1]
    when {
        name.startsWith("#x") || name.startsWith("#X") -> name.drop(2).toIntOrNull(16)
        name.startsWith("#") -> name.drop(1).toIntOrNull()
        else -> null
    }?.takeIf { Character.isValidCodePoint(it) }?.let { String(Character.toChars(it)) }
        ?: when (name) {
            "amp" -> "&"; "lt" -> "<"; "gt" -> ">"; "quot" -> "\""; "apos" -> "'"; "nbsp" -> "\u00a0"
            else -> match.value
        }
}
