package com.obrivex.android.tools

import com.obrivex.android.platform.nowEpochMillis

/** 按扩展名（不区分大小写）猜测产物类型：
 *  "web" | "markdown" | "doc" | "archive" | "image" | "file"。 */
internal fun guessKind(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
    "html", "htm" -> "web"
    "js", "jsx", "ts", "tsx", "css" -> "web"
    "md", "mdx" -> "markdown"
    "pdf" -> "doc"
    "zip", "apk" -> "archive"
    "png", "jpg", "jpeg", "gif", "webp", "svg" -> "image"
    else -> "file"
}

/** **默认自启**判定（不区分大小写）：
 *  - 文件名以 [AUTO_OPEN_NAMES] 中任一项（`index.html` / `readme.md` / `策划案.md`）结尾 → 默认自启；
 *  - 否则扩展名属于 [AUTO_OPEN_EXT]（网页、Markdown、PDF、图片）→ 默认自启；
 *  - 其余（如 JS/CSS、压缩包）→ 不默认自启。 */
internal fun shouldAutoOpenByDefault(name: String): Boolean {
    val n = name.lowercase()
    if (AUTO_OPEN_NAMES.any { n.endsWith(it) }) return true
    // A name without a dot yields "", which is never in the set, so it returns false.
    return n.substringAfterLast('.', "") in AUTO_OPEN_EXT
}

/**
 * "mdx", "htm"-style scripts and archives are left out.
 */
private val AUTO_OPEN_EXT = setOf("html", "htm", "md", "pdf", "png", "jpg", "jpeg", "gif", "webp", "svg")
private val AUTO_OPEN_NAMES = setOf("index.html", "readme.md", "策划案.md")

/** 连续的非 [a-z0-9] 且非汉字字符折叠为 "-"，去掉首尾 "-"；结果为空时用 "app"，最长 40 个字符。 */
private val slugRegex = Regex("[^a-z0-9\\u4e00-\\u9fa5]+")
/**
 * Trimming happens before take(40), so a cut at a dash can leave a trailing "-". "  My App!! "
 * gives "my-app"; "!!!" gives "app".
 */
internal fun slugify(s: String): String =
    s.trim().lowercase().replace(slugRegex, "-").trim('-').ifEmpty { "app" }.take(40)

internal fun nowId(): String = nowEpochMillis().toString()
