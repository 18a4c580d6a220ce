/*
 * Immutable snapshot of app-update state for the UI, where availability comes from comparing the
 * installed and latest version codes.
 */
package com.obrivex.android.ui

data class AppUpdateUiState(
    val supported: Boolean = false,
    val currentVersionCode: Int = 0,
    val currentVersionName: String = "",
    val latestVersionCode: Int = 0,
    val latestVersionName: String = "",
    val releaseNotes: String = "",
    val apkSizeBytes: Long = 0,
    val mandatory: Boolean = false,
    val phase: AppUpdatePhase = AppUpdatePhase.IDLE,
    val errorMessage: String? = null,
) {
    /**
     * Example: current 5 and latest 7 yield true only if supported is set.
     */
    val updateAvailable: Boolean
        get() = supported && latestVersionCode > currentVersionCode
}
