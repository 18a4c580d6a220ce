package com.obrivex.android.tools

/**
 * 把标题或作品标识转成目录名：小写，连续的非字母数字汉字替换为 '-'，
 * 去掉首尾 '-'，为空时用 "app"，最长 40 个字符。
 */
internal fun slugify(s: String): String {
    val t = s.trim().lowercase()
        .replace(Regex("[^a-z0-9\\u4e00-\\u9fa5]+"), "-")
        .trim('-')
    return (t.ifEmpty { "app" }).take(40)
}
