package com.obrivex.android.update

import com.obrivex.android.ui.AppUpdatePhase
import kotlinx.coroutines.Job

fun mandatoryUpdatePrompt(
    release: AndroidReleaseInfo?,
    currentVersionCode: Int,
    phase: AppUpdatePhase,
): AndroidMandatoryUpdatePrompt {
    // With no release, the prompt stays hidden.
    val mandatory = release != null && release.isMandatory(currentVersionCode)
    return AndroidMandatoryUpdatePrompt(
        visible = mandatory,
        actionLabel = when (phase) {
            AppUpdatePhase.CHECKING -> "正在检查"
            AppUpdatePhase.DOWNLOADING -> "正在下载"
            AppUpdatePhase.READY_TO_INSTALL -> "继续安装"
            AppUpdatePhase.ERROR -> "重试更新"
            else -> "立即升级"
        },
        actionEnabled = phase != AppUpdatePhase.CHECKING && phase != AppUpdatePhase.DOWNLOADING,
        checkEnabled = phase != AppUpdatePhase.CHECKING,
    )
}

suspend fun awaitAndroidReleaseCheck(
    activeCheck: () -> Job?,
    checkSucceeded: () -> Boolean,
): Boolean {
    // Wait until no check is running, re-reading the current job after each one finishes.
    while (true) {
        // The result comes from checkSucceeded, not from the joined job.
        val job = activeCheck()?.takeIf(Job::isActive) ?: return checkSucceeded()
        job.join()
    }
}

/**
 * Any flag skips the interval. With a 6 h interval and 5 h elapsed, this returns true only if a
 * flag is set.
 */
fun shouldCheckAndroidRelease(
    manual: Boolean,
    pending: Boolean,
    mandatory: Boolean,
    elapsedSinceCheckMillis: Long,
    intervalMillis: Long,
): Boolean = manual || pending || mandatory || elapsedSinceCheckMillis >= intervalMillis

/**
 * Without a user action, the installer opens only for a mandatory update whose download completed.
 */
fun shouldOpenAndroidInstaller(
    userInitiated: Boolean,
    mandatory: Boolean,
    completedDownload: Boolean,
): Boolean = userInitiated || (mandatory && completedDownload)
