/*
 * Maps server JSON into AppListing and AppVersionRecord values. parseListing reads fields under
 * several key spellings and hands media and category to parseMediaFields and parseCategoryFields,
 * which return small private holders. Items from the "media" array are resolved, classified and
 * deduplicated, then feed the screenshot, video and preview choices. Title-dependent copy is
 * cleaned by normalizeGeneratedListingCopy, and categories is called on each parseListing.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import kotlin.text.Regex

/**
 * Removes whole script or style elements with their content; (?is) ignores case and lets . cross
 * newlines.
 */
private val listingHiddenHtml = Regex("""(?is)<(?:script|style)\b[^>]*>.*?</(?:script|style)>""")

private val listingHtmlTag = Regex("""(?is)<[^>]+>""")

private val listingWhitespace = Regex("""\s+""")

/**
 * Whole-string match: "a/clip.MP4?t=1" matches, "a/clip.mp4/page" does not, since only a query or
 * fragment may follow the extension.
 */
private val listingVideoUrl = Regex(

    """(?i).+\.(mp4|webm|mov)([?#].*)?$""",

)

/**
 * Values of this shape are treated as codes, never display names, in parseCategoryFields.
 */
private val listingCategoryCode = Regex("""[a-zA-Z0-9_-]+""")

/**
 * Asset types kept as sent; any other type becomes VIDEO or SCREENSHOT.
 */
private val listingMediaTypes = setOf(

    "SCREENSHOT",

    "VIDEO",

    "PORTRAIT_COVER",

    "PORTRAIT_VIDEO",

    "LANDSCAPE_COVER",

    "LANDSCAPE_VIDEO",

    "DETAIL_VIDEO",

)

/**
 * Most URLs go through absoluteUrl and the download link through downloadUrl, while the three
 * package URLs are passed on raw.
 */
internal class ListingWireMapper(
    private val absoluteUrl: (String) -> String,
    private val downloadUrl: (String) -> String,
    private val displayTime: (String) -> String,
    private val categories: () -> List<Category>
) {
    // Cleans HTML-ish copy to plain text, then swaps two known generated English blurbs for
    // Chinese copy.
    private fun normalizeGeneratedListingCopy(title: String, raw: String): String {
        // Hidden HTML goes first so its inner text is dropped rather than kept once its tags
        // become spaces. Whitespace is collapsed last, so the spaces left by removed tags merge:
        // "<p>Hi</p>&nbsp;there" becomes "Hi there".
        val normalized = raw
            .replace(listingHiddenHtml, "")
            .replace(listingHtmlTag, " ")
            .replace("&nbsp;", " ")
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace(listingWhitespace, " ")
            .trim()
        if (title.isBlank() || normalized.isBlank()) return normalized
        // Known auto-generated English blurbs are replaced with localized copy.
        return when {
            // With title "Snake", "play snake in your browser" matches regardless of case and
            // becomes the Chinese line ending in "Snake".
            normalized.equals("Play $title in your browser", ignoreCase = true) -> "在浏览器中直接体验$title"
            normalized.equals("$title is an independently packaged HTML5 browser game.", ignoreCase = true) -> "独立封装的 HTML5 浏览器作品，支持在线体验。"
            else -> normalized
        }
    }

    private data class CategoryFields(
        val code: String,
        val name: String
    )

    // previewImageUrl is unresolved and blank when the preview is a video; parseListing applies
    // absoluteUrl to it.
    private data class MediaFields(
        val assets: List<AppMediaAsset>,
        val screenshots: List<String>,
        val videoUrl: String,
        val previewImageUrl: String
    )

    // Blank values default to devices "desktop,mobile", inputs "mouse,keyboard,touch", orientation
    // "auto" and compatibility "UNVERIFIED". availabilityKnown needs appType and supportedDevices
    // present on the wire, not defaulted, plus a boolean in each of the four download key groups;
    // downloadable true with no mac key leaves it false.
    fun parseListing(v: JsonValue): AppListing {
        val name = v.text("name", "title")
        val description = v.text("description", "summary")
        val tagline = v.text("tagline", "subtitle")
        val normalizedDescription = normalizeGeneratedListingCopy(name, description)
        val media = v.parseMediaFields()
        val category = v.parseCategoryFields()
        /**
         * The subtitle reuses the cleaned description when both raw texts are equal, cut to 120
         * characters. A blank store channel becomes "APP" only for appType WEB, and Windows
         * download needs both downloadable and binaryDownloadAvailable. Negative ranking vote
         * counts and update days become null. badgeCategory keeps the wire code, while
         * categoryCode may take a matched category's code.
         */
        return AppListing(
            id = v.text("id"),
            slug = v.text("slug"),
            title = name,
            subtitle = (if (tagline == description) normalizedDescription else normalizeGeneratedListingCopy(name, tagline)).take(120),
            summary = normalizedDescription,
            operationGuide = v.text("operationGuide", "operation_guide", "guideHtml", "guide_html", "controlsHtml", "controls_html"),
            strategyGuide = v.text("strategyGuide", "strategy_guide", "walkthroughHtml", "walkthrough_html", "strategyHtml", "strategy_html"),
            tags = v.text("tags"),
            categoryName = category.name,
            authorId = v.text("authorId", "user_id"),
            authorName = v.text("author", "authorName"),
            iconUrl = absoluteUrl(v.text("iconUrl", "icon_url")),
            coverUrl = absoluteUrl(v.text("cover_url", "coverUrl")),
            videoUrl = media.videoUrl,
            playUrl = absoluteUrl(v.text("runUrl", "runtime_launch_url", "launch_url", "playUrl")),
            screenshots = media.screenshots,
            views = v.publicWorkMetric("viewCount", "view_count", "views"),
            likes = v.publicWorkMetric("likeCount", "like_count", "likes"),
            favorites = v.publicWorkMetric("favoriteCount", "favorite_count", "favorites"),
            downloads = v.publicWorkMetric("downloadCount", "download_count", "downloads"),
            runCount = v.publicWorkMetric("runCount", "run_count", "runs", "playCount", "play_count"),
            shareCount = v.publicWorkMetric("shareCount", "share_count", "shares"),
            authorAvatarUrl = absoluteUrl(v.text("authorAvatarUrl", "author_avatar_url")),
            authorBio = v.text("author_bio", "authorBio"),
            authorBannerUrl = absoluteUrl(v.text("author_banner_url", "authorBannerUrl")),
            storeChannel = v.text("storeChannel", "store_channel").ifBlank { if (v.text("appType").equals("WEB", ignoreCase = true)) "APP" else "" },
            categoryCode = category.code,
            workType = v.text("work_type", "workType"),
            openSource = v.boolean("open_source", "openSource"),
            version = v.text("versionName", "latest_version", "version"),
            releaseNotes = v.text("releaseNotes", "release_notes", "changelog"),
            publishedAt = v.text("published_at", "publishedAt", "createdAt", "created_at"),
            commentCount = v.publicWorkMetric("commentCount", "comment_count", "comments"),
            supportedDevices = v.text("supported_devices", "supportedDevices").ifBlank { "desktop,mobile" },
            inputMethods = v.text("input_methods", "inputMethods").ifBlank { "mouse,keyboard,touch" },
            mobileOrientation = v.text("mobile_orientation", "mobileOrientation").ifBlank { "auto" },
            mobileCompatibilityStatus = v.text("mobile_compatibility_status", "mobileCompatibilityStatus").ifBlank { "UNVERIFIED" },
            downloadUrl = downloadUrl(v.text("download_url", "downloadUrl").ifBlank { v.text("source_download_url", "sourceDownloadUrl") }),
            media = media.assets,
            previewUrl = absoluteUrl(media.previewImageUrl),
            contentDeclaration = v.text("contentDeclaration", "content_declaration"),
            createdAt = v.text("createdAt", "created_at"),
            officialPick = v.boolean("officialPick", "official_pick"),
            badgeCategory = v.text("category_code", "categoryCode").ifBlank { v.get("category")?.text("code") ?: "" }.ifBlank { v.text("category") },
            cardPreviewStatus = v.text("cardPreviewStatus", "card_preview_status"),
            cardPreviewUrl = absoluteUrl(v.text("cardPreviewUrl", "card_preview_url")),
            rankingMetricValue = v.get("rankingMetricValue")?.doubleValue,
            rankingVotePercent = v.get("rankingVotePercent")?.doubleValue,
            rankingVoteCount = v.publicWorkMetric("rankingVoteCount").takeIf { it >= 0 },
            rankingUpdateDays = v.publicWorkMetric("rankingUpdateDays").takeIf { it >= 0 },
            packageSizeBytes = v.longOrNull("packageSizeBytes", "package_size_bytes"),
            androidDownloadSizeBytes = v.longOrNull("androidDownloadSizeBytes", "android_download_size_bytes"),
            androidDownloadAvailable = v.boolean("androidDownloadAvailable", "android_download_available"),
            appType = v.text("appType", "app_type"),
            windowsDownloadAvailable = v.boolean("downloadable") && v.boolean("binaryDownloadAvailable", "binary_download_available"),
            macDownloadAvailable = v.boolean("macDownloadAvailable", "mac_download_available"),
            availabilityKnown = v.text("appType", "app_type").isNotBlank() &&
                v.text("supportedDevices", "supported_devices").isNotBlank() &&
                listOf(listOf("downloadable"), listOf("androidDownloadAvailable", "android_download_available"), listOf("macDownloadAvailable", "mac_download_available"), listOf("binaryDownloadAvailable", "binary_download_available"))
                    .all { keys -> keys.any { key -> v.get(key)?.boolValue != null } },
            packageFormats = WorkPackageFormats(
                android = workPackageFormat(v.text("androidPackageUrl"), "android"),
                windows = workPackageFormat(v.text("desktopPackageUrl"), "windows"),
                mac = workPackageFormat(v.text("macPackageUrl"), "mac")
            )
        )
    }

    // Wire screenshot lists win over SCREENSHOT assets. The video is an explicit video key, else a
    // video preview, else the first asset in array order typed PORTRAIT_VIDEO, VIDEO,
    // LANDSCAPE_VIDEO or DETAIL_VIDEO.
    private fun JsonValue.parseMediaFields(): MediaFields {
        val assets = parseMediaAssets()
        val assetScreenshots = assets.filter { it.type.equals("SCREENSHOT", ignoreCase = true) }.map { it.url }
        val wireScreenshots = stringList("gallery_urls", "screenshots").map(absoluteUrl)
        val screenshots = wireScreenshots.ifEmpty { assetScreenshots }
        val previewUrl = text("previewUrl", "preview_url")
        val previewContentType = text("previewContentType", "preview_content_type").lowercase()
        val previewIsVideo = isVideoUrl(previewUrl, previewContentType)
        val videoUrl = absoluteUrl(text("preview_video_url", "showcase_video_url", "videoUrl").ifBlank { if (previewIsVideo) previewUrl else "" })
            .ifBlank { assets.firstOrNull { it.type.equals("PORTRAIT_VIDEO", ignoreCase = true) || it.type.equals("VIDEO", ignoreCase = true) || it.type.equals("LANDSCAPE_VIDEO", ignoreCase = true) || it.type.equals("DETAIL_VIDEO", ignoreCase = true) }?.url.orEmpty() }
        return MediaFields(
            assets = assets,
            screenshots = screenshots,
            videoUrl = videoUrl,
            previewImageUrl = if (previewIsVideo) "" else previewUrl
        )
    }

    // The code is category_code, else the nested category code, else the raw category text. A
    // known category matching by code, id or raw name supplies both fields; otherwise the name
    // comes from the nested name or the raw text unless it looks like a code, so an unknown
    // "puzzle_games" gets a blank name.
    private fun JsonValue.parseCategoryFields(): CategoryFields {
        val categoryWire = text("category")
        val wireCode = text("category_code", "categoryCode").ifBlank { get("category")?.text("code") ?: "" }.ifBlank { categoryWire }
        val category = categories()?.firstOrNull { candidate ->
            candidate.code == wireCode || candidate.id == wireCode || candidate.name == categoryWire
        }
        val name = category?.name ?: get("category")?.text("name").orEmpty()
            .ifBlank { categoryWire.takeUnless { listingCategoryCode.matches(it) }.orEmpty() }
        return CategoryFields(
            code = category?.code ?: wireCode,
            name = name
        )
    }

    // Dedup keys on type and resolved URL, keeping the first, so one URL can appear both as VIDEO
    // and as SCREENSHOT.
    private fun JsonValue.parseMediaAssets(): List<AppMediaAsset> = get("media")
        ?.arrayValue
        .orEmpty()
        .mapNotNull { it.parseMediaAsset() }
        .distinctBy { "${it.type}:${it.url}" }

    // Type is upper-cased first, so "video" stays VIDEO; a missing or unknown type is guessed from
    // content type or the raw URL, so "clip.mov" becomes VIDEO.
    private fun JsonValue.parseMediaAsset(): AppMediaAsset? {
        val rawUrl = text("url", "assetReference", "asset_reference", "previewUrl", "preview_url")
        val url = absoluteUrl(rawUrl)
        if (url.isBlank()) return null
        var type = text("type", "mediaType", "media_type").uppercase()
        val contentType = text("contentType", "content_type").lowercase()
        if (type !in listingMediaTypes) {
            type = if (isVideoUrl(rawUrl, contentType)) "VIDEO" else "SCREENSHOT"
        }
        return AppMediaAsset(
            type = type,
            url = url,
            posterUrl = absoluteUrl(text("posterUrl", "poster_url", "posterReference", "poster_reference")),
            caption = text("caption")
        )
    }

    // Both callers lower-case the content type before passing it.
    private fun isVideoUrl(url: String, contentType: String): Boolean = contentType.startsWith("video/") || listingVideoUrl.matches(url)

    // Only here does a timestamp pass through displayTime; listing timestamps stay raw.
    fun parseAppVersionRecord(v: JsonValue) = AppVersionRecord(
        id = v.text("id"),
        versionName = v.text("versionName", "version_name", "version"),
        tagline = v.text("tagline"),
        releaseNotes = v.text("releaseNotes", "release_notes", "changelog"),
        compatibility = v.text("compatibility"),
        currentVersion = v.boolean("currentVersion", "current_version"),
        publishedAt = displayTime(v.text("publishedAt", "published_at"))
    )
}
