package com.obrivex.android.platform

data class WorkAvailability(
    val known: Boolean,
    val mobileOnline: Boolean,
    val desktopOnline: Boolean,
    val windows: Boolean,
    val mac: Boolean,
    val android: Boolean,
) {
    /**
     * Null when availability is unknown or neither note has any text.
     */
    fun notice(androidDevice: Boolean): WorkAvailabilityNotice? {
        if (!known) return null
        // Bit mask of desktop options: 4 = web, 2 = Windows, 1 = macOS.
        val desktopMask = (if (windows) 2 else 0) or (if (mac) 1 else 0) or (if (desktopOnline) 4 else 0)
        // No phone route at all. A mask of 0 means no platform; Windows plus macOS gives 3.
        if (!mobileOnline && !android) {
            val title = if (desktopMask == 0) "暂无法游玩" else "此作品暂不支持手机游玩"
            val extra = if (desktopMask == 0) "" else "\n请使用电脑访问 wovoon，搜索此作品并前往详情页。"
            return WorkAvailabilityNotice(title, DESKTOP_ONLY[desktopMask] + extra)
        }
        val apkNote = when {
            !androidDevice && android && mobileOnline ->
                "支持手机在线游玩。Android（APK）安装包仅适用于安卓设备，无法在 iPhone 或 iPad 上安装。"
            !androidDevice && android -> "此作品暂不支持在当前设备游玩，可在安卓设备上下载 APK，安装后游玩。"
            mobileOnline && !android -> "支持手机在线游玩，暂未提供 Android（APK）下载包。"
            !mobileOnline -> "不支持手机在线游玩，请下载 Android（APK）安装包，安装后游玩。"
            else -> ""
        }
        // Empty parts are dropped, so a lone note carries no stray newline.
        val message = listOf(apkNote, DESKTOP_EXTRA[desktopMask]).filter { it.isNotEmpty() }.joinToString("\n")
            .ifEmpty { null } ?: return null
        return WorkAvailabilityNotice("游玩方式说明", message)
    }
}
