/*
 * Server release policy plus its comparisons against the installed version code.
 */
package com.obrivex.android.update

data class AndroidReleaseInfo(
    val enabled: Boolean,
    val latestVersionCode: Int,
    val latestVersionName: String,
    val minimumSupportedVersionCode: Int,
    val forceUpdate: Boolean,
    val autoDownload: Boolean,
    val releaseNotes: String,
    val downloadUrl: String,
    val apkSizeBytes: Long,
    val sha256: String,
) {
    fun hasUpdate(currentVersionCode: Int): Boolean = enabled && latestVersionCode > currentVersionCode

    /**
     * Mandatory only when newer. Installed 50, latest 52, minimum 51 and forceUpdate false is
     * mandatory, while latest 50 never is, whatever the minimum.
     */
    fun isMandatory(currentVersionCode: Int): Boolean =
        hasUpdate(currentVersionCode) &&
            (forceUpdate || currentVersionCode < minimumSupportedVersionCode)

    /**
     * Matches only when the release is still newer, names the same version code and carries a
     * 64-digit hex hash equal, ignoring case, to the stored one.
     */
    fun matchesPending(
        currentVersionCode: Int,
        pendingVersionCode: Int,
        pendingSha256: String,
    ): Boolean = hasUpdate(currentVersionCode) &&
        latestVersionCode == pendingVersionCode &&
        sha256.matches(Regex("[0-9a-fA-F]{64}")) &&
        sha256.equals(pendingSha256, ignoreCase = true)
}
