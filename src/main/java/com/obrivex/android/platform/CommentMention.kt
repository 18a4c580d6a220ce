/*
 * Holds a mentioned user's profile and checks whether comment text mentions a username.
 */
package com.obrivex.android.platform

data class CommentMention(
    val id: String,
    val username: String,
    val name: String,
    val avatar: String = "",
    val level: Int = 0,
    val institutionTitle: String = "",
)

/** 边界字符属于用户名时不算提及。 */
fun containsCommentMention(text: String, username: String): Boolean {
    /**
     * Before the @ there must be the start of the text or a character that is not a letter, digit,
     * underscore or @. After the name there must be the end of the text, whitespace or listed
     * punctuation.
     */
    return Regex("(^|[^\\p{L}\\p{N}_@])@${Regex.escape(username)}(?=$|\\s|[，。！？,!?;；:：])").containsMatchIn(text)
}
