package com.obrivex.android.platform

private val DESKTOP_ONLY = listOf(
    "当前作品暂未提供可用的在线游玩入口或下载包。",
    "仅支持在 Mac 电脑上下载 macOS 包后游玩，不支持浏览器在线游玩，未提供 Windows（EXE）下载包。",
    "仅支持在 Windows 电脑上下载 EXE 包后游玩，不支持浏览器在线游玩，未提供 macOS 下载包。",
    "仅支持在 Windows 或 Mac 电脑上下载对应包体后游玩，不支持浏览器在线游玩。",
    "仅支持在电脑浏览器中在线游玩，未提供 Windows（EXE）或 macOS 下载包。",
    "支持在电脑浏览器中在线游玩，也可在 Mac 电脑上下载 macOS 包后游玩；未提供 Windows（EXE）下载包。",
    "支持在电脑浏览器中在线游玩，也可在 Windows 电脑上下载 EXE 包后游玩；未提供 macOS 下载包。",
    "支持在电脑浏览器中在线游玩，也可在 Windows 或 Mac 电脑上下载对应包体后游玩。",
)

private val DESKTOP_EXTRA = listOf(
    "",
    "电脑端仅支持下载 macOS 包后游玩。",
    "电脑端仅支持下载 Windows（EXE）包后游玩。",
    "电脑端仅支持下载 Windows 或 macOS 对应包体后游玩。",
    "电脑端支持浏览器在线游玩，未提供电脑下载包。",
    "电脑端支持浏览器在线游玩，也提供 macOS 下载包。",
    "电脑端支持浏览器在线游玩，也提供 Windows（EXE）下载包。",
    "电脑端支持浏览器在线游玩，也提供 Windows（EXE）和 macOS 下载包。",
)

/**
 * Only the two web-play flags are computed; the download flags are copied from the listing. For
 * supportedDevices "mobile, Desktop", trimming and ignoring case make "Desktop" match.
 */
fun AppListing.workAvailability(): WorkAvailability {
    // Mobile play does not check supportedDevices here; it relies on supportsMobileRuntime()
    // instead.
    val mobile = appType.equals("WEB", true) && supportsMobileRuntime() && playUrl.isNotBlank()
    // Desktop web play needs a web listing with a play URL that lists "desktop" among its supported devices.
    val desktop = appType.equals("WEB", true) &&
        playUrl.isNotBlank() &&
        supportedDevices.split(',').any { it.trim().equals("desktop", true) }
    return WorkAvailability(
        availabilityKnown = availabilityKnown,
        mobileWebPlayAvailable = mobile,
        desktopWebPlayAvailable = desktop,
        downloadWindowsAvailable = windowsDownloadAvailable,
        downloadMacAvailable = macDownloadAvailable,
        downloadAndroidAvailable = androidDownloadAvailable,
    )
}
