/*
 * Turns a listing's platform flags into a user-facing notice on how a work can be played.
 * workAvailability() derives the flags from AppListing fields, and notice() combines them with
 * whether the current device runs Android. With neither mobile web play nor an Android package it
 * returns a desktop-only message; otherwise it joins a mobile note with a desktop line. Both
 * message tables are indexed by a three-bit desktop mask, so each needs eight entries in bit
 * order.
 */
package com.obrivex.android.platform


data class WorkAvailability(
    val known: Boolean,
    val mobileOnline: Boolean,
    val desktopOnline: Boolean,
    val windows: Boolean,
    val mac: Boolean,
    val android: Boolean,
) {
    fun notice(androidDevice: Boolean): WorkAvailabilityNotice? {
        // Unknown availability produces no notice at all.
        if (!known) return null
        // Bit mask of desktop options: 4 = web, 2 = Windows, 1 = macOS.
        val desktopMask = (if (windows) 2 else 0) or (if (mac) 1 else 0) or (if (desktopOnline) 4 else 0)
        if (!mobileOnline && !android) {
            // Mask 0 means nothing is playable anywhere, so the directions to search on a computer
            // are left off.
            val title = if (desktopMask == 0) "暂无法游玩" else "此作品暂不支持手机游玩"
            val extra = if (desktopMask == 0) "" else "\n请使用电脑访问 wovoon，搜索此作品并前往详情页。"
            return WorkAvailabilityNotice(title, DESKTOP_ONLY[desktopMask] + extra)
        }
        val apkNote = when {
            // Branches are checked in order and the first match wins, so the non-Android cases
            // come before the generic mobile ones.
            !androidDevice && android && mobileOnline ->
                "支持手机在线游玩。Android（APK）安装包仅适用于安卓设备，无法在 iPhone 或 iPad 上安装。"
            !androidDevice && android -> "此作品暂不支持在当前设备游玩，可在安卓设备上下载 APK，安装后游玩。"
            mobileOnline && !android -> "支持手机在线游玩，暂未提供 Android（APK）下载包。"
            !mobileOnline -> "不支持手机在线游玩，请下载 Android（APK）安装包，安装后游玩。"
            else -> ""
        }
        // Empty parts are dropped; when both are empty, for instance on an Android device with
        // mobile play, an APK and mask 0, no notice is returned.
        val message = listOf(apkNote, DESKTOP_EXTRA[desktopMask]).filter { it.isNotEmpty() }.joinToString("\n")
            .ifEmpty { null } ?: return null
        return WorkAvailabilityNotice("游玩方式说明", message)
    }
}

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

fun AppListing.workAvailability(): WorkAvailability {
    // Mobile online play requires a WEB listing, a mobile runtime and a non-blank play URL.
    val mobile = appType.equals("WEB", true) && supportsMobileRuntime() && playUrl.isNotBlank()
    // Desktop web play needs a web listing with a play URL that lists "desktop" among its supported devices.
    val desktop = appType.equals("WEB", true) &&
        playUrl.isNotBlank() &&
        supportedDevices.split(',').any { it.trim().equals("desktop", true) }
    return WorkAvailability(
        known = availabilityKnown,
        mobileOnline = mobile,
        desktopOnline = desktop,
        windows = windowsDownloadAvailable,
        mac = macDownloadAvailable,
        android = androidDownloadAvailable,
    )
}
