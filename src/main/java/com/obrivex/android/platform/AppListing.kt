/*
 * Holds one app's store listing as an immutable value: display text, author details, media URLs,
 * engagement counters, ranking figures and per-platform download availability. Most fields have
 * defaults of empty strings, zero counts, false or null, so callers need to supply only the core
 * identity, text, media and counter fields. Supported devices and input methods are kept as
 * comma-separated strings rather than lists. The single method reads supportedDevices together
 * with appType to decide whether the app can run on mobile.
 */
package com.obrivex.android.platform

/**
 * With the defaults appType "WEB" and supportedDevices "desktop,mobile", supportsMobileRuntime
 * returns true. A value such as "desktop, Mobile" also passes, because each entry is trimmed and
 * compared ignoring case. With appType "NATIVE" it returns false whatever the devices are.
 */
data class AppListing(
    val id: String,
    val slug: String = "",
    val title: String,
    val subtitle: String,
    val summary: String,
    val operationGuide: String = "",
    val strategyGuide: String = "",
    val tags: String,
    val categoryName: String,
    val authorId: String,
    val authorName: String,
    val iconUrl: String,
    val coverUrl: String,
    val videoUrl: String,
    val playUrl: String,
    val screenshots: List<String>,
    val views: Long,
    val likes: Long,
    val favorites: Long,
    val downloads: Long,
    val runCount: Long = 0L,
    val shareCount: Long = 0L,
    val authorAvatarUrl: String = "",
    val authorBio: String = "",
    val authorBannerUrl: String = "",
    val storeChannel: String = "",
    val categoryCode: String = "",
    val workType: String = "",
    val openSource: Boolean = false,
    val version: String = "",
    val releaseNotes: String = "",
    val publishedAt: String = "",
    val commentCount: Long = 0L,
    val supportedDevices: String = "desktop,mobile",
    val inputMethods: String = "mouse,keyboard,touch",
    val mobileOrientation: String = "auto",
    val mobileCompatibilityStatus: String = "UNVERIFIED",
    val downloadUrl: String = "",
    val media: List<AppMediaAsset> = emptyList(),
    val previewUrl: String = "",
    val contentDeclaration: String = "",
    val createdAt: String = "",
    val officialPick: Boolean = false,
    val badgeCategory: String = "",
    val cardPreviewStatus: String = "",
    val cardPreviewUrl: String = "",
    val rankingMetricValue: Double? = null,
    val rankingVotePercent: Double? = null,
    val rankingVoteCount: Long? = null,
    val rankingUpdateDays: Long? = null,
    val packageSizeBytes: Long? = null,
    val androidDownloadSizeBytes: Long? = null,
    val androidDownloadAvailable: Boolean = false,
    val appType: String = "WEB",
    val windowsDownloadAvailable: Boolean = false,
    val macDownloadAvailable: Boolean = false,
    val availabilityKnown: Boolean = false,
    val packageFormats: WorkPackageFormats = WorkPackageFormats(),
) {
    // Only web apps that list "mobile" among their supported devices can run on mobile.
    fun supportsMobileRuntime(): Boolean =
        appType.equals("WEB", ignoreCase = true) &&
            supportedDevices.split(',').any { it.trim().equals("mobile", ignoreCase = true) }
}
