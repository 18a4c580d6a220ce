/*
 * Runs the in-app Android update flow: a check fetches the release policy over HTTPS and publishes
 * it to a state flow, then may hand the APK to the system DownloadManager, poll it, verify its
 * SHA-256 and open the package installer. Pending-download metadata lives in private preferences,
 * so a later check can resume the download or reuse a verified file. Work runs in one main-thread
 * scope, with checkJob and downloadJob preventing duplicates. A finished download waits for the
 * latest check before trusting it. A non-cancelable dialog mirrors the state whenever the latest
 * release is mandatory.
 */
package com.obrivex.android.update

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import com.obrivex.android.MainActivity
import com.obrivex.android.platform.AndroidGatewayDns
import com.obrivex.android.ui.AppUpdatePhase
import com.obrivex.android.ui.AppUpdateUiState
import com.obrivex.android.ui.PlatformAppUpdateController
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * A mandatory release while DOWNLOADING yields a visible prompt with the downloading label and a
 * disabled action but an enabled re-check. Only CHECKING disables both. A null or optional release
 * hides it.
 */
fun mandatoryUpdatePrompt(
    release: AndroidReleaseInfo?,
    currentVersionCode: Int,
    phase: AppUpdatePhase,
): AndroidMandatoryUpdatePrompt {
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

/**
 * A button can start a new check during the wait, so the answer reflects the last check to finish
 * rather than the first one seen.
 */
suspend fun awaitAndroidReleaseCheck(
    activeCheck: () -> Job?,
    checkSucceeded: () -> Boolean,
): Boolean {
    // Wait until no check is running, re-reading the current job after each one finishes.
    while (true) {
        val job = activeCheck()?.takeIf(Job::isActive) ?: return checkSucceeded()
        job.join()
    }
}

/**
 * Skipped only when every flag is false and the interval has not passed. 200000 ms after the last
 * check is skipped against 300000 ms, and lastCheckAt 0 always passes.
 */
fun shouldCheckAndroidRelease(
    manual: Boolean,
    pending: Boolean,
    mandatory: Boolean,
    elapsedSinceCheckMillis: Long,
    intervalMillis: Long,
): Boolean = manual || pending || mandatory || elapsedSinceCheckMillis >= intervalMillis

/**
 * A mandatory release found already cached during an automatic check stays at READY_TO_INSTALL
 * until the user taps.
 */
fun shouldOpenAndroidInstaller(
    userInitiated: Boolean,
    mandatory: Boolean,
    completedDownload: Boolean,
): Boolean = userInitiated || (mandatory && completedDownload)

@Suppress("DEPRECATION")
class AndroidUpdateManager(
    private val activity: MainActivity
) : PlatformAppUpdateController {
    // SupervisorJob keeps a failed check from cancelling a download and vice versa. Main.immediate
    // keeps state, dialog and preference bookkeeping on the main thread, with network and hashing
    // moved to IO explicitly.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // Redirects are followed, except ones switching between http and https.
    private val client = OkHttpClient.Builder()
        .dns(AndroidGatewayDns.instance)
        .followRedirects(true)
        .followSslRedirects(false)
        .build()
    // Built from the client's dispatcher cancelAll and connection-pool evictAll, and closed from
    // close().
    private val networkCleanup = AndroidUpdateNetworkCleanup(
        client.dispatcher::cancelAll,
        client.connectionPool::evictAll
    )
    private val downloads = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    // Holds the pending-download record written by downloadAndVerify and installApk; clearPending
    // wipes the whole file.
    private val preferences = activity.getSharedPreferences("wovan_android_updates", Context.MODE_PRIVATE)
    // Every later published state repeats this installed version, 50 and 1.3.41.
    private val _state = MutableStateFlow(AppUpdateUiState(true, currentVersionCode = 50, currentVersionName = "1.3.41"))
    override val state: StateFlow<AppUpdateUiState> = _state.asStateFlow()

    // Start time of the last check; 0 lets the first interval test pass.
    private var lastCheckAt = 0L
    private var checkJob: Job? = null
    private var downloadJob: Job? = null
    private var dialog: AlertDialog? = null
    // Once set, runCheck and installApk return early and refreshUpdateDialog only dismisses.
    private var closed = false
    // Last fetched release and whether the newest check succeeded. The flag is reset when a check
    // starts and read by downloads waiting in confirmedReleaseAfterDownload.
    private var latestRelease: AndroidReleaseInfo? = null
    private var latestReleaseCheckSucceeded = false

    // On a local development base, any pending download is cleared and the idle preview is shown
    // instead of running a check.
    fun onStart() {
        if (shouldSuppressUpdater()) {
            clearPending()
            publishLocalPreviewState(manual = false)
            return
        }
        runCheck(manual = false)
    }

    override fun checkForUpdate() = runCheck(manual = true)

    // Unlike a plain check, an available update is downloaded even without autoDownload and the
    // installer opens once the APK is verified.
    override fun startUpdate() = runCheck(manual = true, userInitiatedUpdate = true)

    private fun runCheck(manual: Boolean, userInitiatedUpdate: Boolean = false) {
        // A tap while a check runs is dropped, not queued.
        if (closed || checkJob?.isActive == true) return
        if (shouldSuppressUpdater()) {
            clearPending()
            publishLocalPreviewState(manual)
            return
        }
        val hasPending = preferences.contains("pending_path")
        // A mandatory release from the previous check forces a recheck regardless of the interval.
        val latestMandatory = latestRelease?.isMandatory(50) == true
        if (!shouldCheckAndroidRelease(
                manual,
                hasPending,
                latestMandatory,
                System.currentTimeMillis() - lastCheckAt,
                CHECK_INTERVAL_MS
            )
        ) {
            return
        }
        lastCheckAt = System.currentTimeMillis()
        // Reset before launching so a download finishing meanwhile waits for this check instead of
        // reading the previous result.
        latestReleaseCheckSucceeded = false
        _state.value = _state.value.copy(phase = AppUpdatePhase.CHECKING, errorMessage = null)
        refreshUpdateDialog()
        checkJob = scope.launch {
            val result = runCatching { fetchRelease() }
            result.fold(
                onSuccess = { release ->
                    latestRelease = release
                    latestReleaseCheckSucceeded = true
                    if (!release.hasUpdate(50)) {
                        // No newer version, so any pending download and cached file go away.
                        discardPendingDownload()
                        publishReleaseState(release, AppUpdatePhase.UP_TO_DATE)
                    } else {
                        val mandatory = release.isMandatory(50)
                        publishReleaseState(release, AppUpdatePhase.UPDATE_AVAILABLE)
                        // A fresh download starts only when no matching pending download or cached
                        // file was taken over, and then only for autoDownload or a user request.
                        if (!handlePendingInstaller(release, userInitiatedUpdate) &&
                            (release.autoDownload || userInitiatedUpdate)
                        ) {
                            startDownload(release, mandatory, userInitiatedUpdate)
                        }
                        refreshUpdateDialog()
                    }
                },
                onFailure = { error ->
                    if (error is CancellationException) throw error
                    _state.value = _state.value.copy(
                        phase = if (downloadJob?.isActive == true) AppUpdatePhase.DOWNLOADING else AppUpdatePhase.ERROR,
                        errorMessage = error.message ?: "版本服务暂不可用"
                    )
                    refreshUpdateDialog()
                }
            )
        }
    }

    // Repeat calls do nothing. Cancelling the scope cancels both jobs, whose handlers rethrow
    // cancellation instead of reporting an error.
    fun close() {
        if (closed) return
        closed = true
        dialog?.dismiss()
        dialog = null
        scope.cancel()
        networkCleanup.close()
    }

    // A non-2xx status or a success=false payload becomes an exception whose message is shown as
    // the error, and use closes the response either way.
    private suspend fun fetchRelease(): AndroidReleaseInfo = withContext(Dispatchers.IO) {
        val base = releaseBase().trimEnd('/')
        val endpoint = "$base/api/public/mobile-releases/android"
        // A base configured as http fails here before any request is made.
        require(endpoint.startsWith("https://")) { "正式版本更新接口必须使用 HTTPS" }
        client.newCall(Request.Builder().url(endpoint).get().build()).execute().use { response ->
            require(response.isSuccessful) { "版本服务暂不可用" }
            AndroidReleaseParser.parse(response.body?.string().orEmpty())
        }
    }

    // Callers invoke this after every state change, so the dialog always reflects latestRelease
    // and the current phase.
    private fun refreshUpdateDialog() {
        val release = latestRelease
        val prompt = mandatoryUpdatePrompt(release, 50, _state.value.phase)
        // Closing or a non-mandatory release dismisses any open dialog.
        if (closed || !prompt.visible) {
            dialog?.dismiss()
            dialog = null
            return
        }
        // Placed after the dismiss path so a finishing activity still loses its dialog but never
        // gets a new one.
        if (activity.isFinishing || activity.isDestroyed) return
        val checkedRelease = checkNotNull(release)
        val sizeText = if (checkedRelease.apkSizeBytes > 0) "\n安装包：${formatBytes(checkedRelease.apkSizeBytes)}" else ""
        val body = buildString {
            append(checkedRelease.releaseNotes.ifBlank { "发现新的 Skylark Android 版本。" })
            append(sizeText)
            when (_state.value.phase) {
                AppUpdatePhase.CHECKING -> append("\n正在核对最新版本策略…")
                AppUpdatePhase.DOWNLOADING -> append("\n安装包正在下载，请稍候。")
                AppUpdatePhase.READY_TO_INSTALL ->
                    append("\n安装包已校验。若刚才取消安装或未允许安装来源，请点击继续安装。")
                else -> Unit
            }
            _state.value.errorMessage?.let { append("\n$it") }
            append("\n\n当前版本已停止支持，升级后才能继续使用。")
        }
        val existing = dialog
        // A showing dialog is reused and only updated. A new one is shown first because getButton
        // returns null until then. Its builder buttons get null listeners, so the handlers set
        // below keep it open after a tap.
        val current = if (existing == null || !existing.isShowing) {
            val created = AlertDialog.Builder(activity)
                .setTitle("发现新版本 ${checkedRelease.latestVersionName}")
                .setMessage(body)
                .setCancelable(false)
                .setPositiveButton("立即升级", null)
                .setNeutralButton("重新检查", null)
                .create()
            dialog = created
            created.setCanceledOnTouchOutside(false)
            // Clears the field only if it still holds this dialog, so dismissing an old one cannot
            // drop a newer reference.
            created.setOnDismissListener {
                if (dialog === created) dialog = null
            }
            created.show()
            created
        } else {
            existing
        }
        current.setTitle("发现新版本 ${checkedRelease.latestVersionName}")
        current.setMessage(body)
        // Positive starts a user-initiated update; neutral only re-checks.
        current.getButton(AlertDialog.BUTTON_POSITIVE).apply {
            text = prompt.actionLabel
            isEnabled = prompt.actionEnabled
            setOnClickListener { runCheck(manual = true, userInitiatedUpdate = true) }
        }
        current.getButton(AlertDialog.BUTTON_NEUTRAL).apply {
            isEnabled = prompt.checkEnabled
            setOnClickListener { runCheck(manual = true, userInitiatedUpdate = false) }
        }
    }

    // After the download, it waits for the current check and installs only if the confirmed
    // release still names the same version code and hash. Otherwise it returns, leaving the newer
    // check's state in place.
    private fun startDownload(release: AndroidReleaseInfo, mandatory: Boolean, userInitiated: Boolean) {
        if (downloadJob?.isActive == true) return
        publishReleaseState(release, AppUpdatePhase.DOWNLOADING)
        downloadJob = scope.launch {
            val result = runCatching { downloadAndVerify(release, mandatory) }
            result.onSuccess { apk ->
                val verified = confirmedReleaseAfterDownload() ?: return@onSuccess
                if (!verified.matchesPending(50, release.latestVersionCode, release.sha256)) {
                    return@onSuccess
                }
                publishReleaseState(verified, AppUpdatePhase.READY_TO_INSTALL)
                val verifiedMandatory = verified.isMandatory(50)
                if (shouldOpenAndroidInstaller(userInitiated, verifiedMandatory, true)) {
                    installApk(apk, release.latestVersionCode, verifiedMandatory)
                }
            }
            result.onFailure { error ->
                if (error is CancellationException) throw error
                // Drops the system download, the file and every pending key so the next attempt
                // starts clean. The phase stays CHECKING while a check runs.
                clearPending()
                publishReleaseState(
                    latestRelease ?: release,
                    if (checkJob?.isActive == true) AppUpdatePhase.CHECKING else AppUpdatePhase.ERROR,
                    error.message ?: "更新包下载失败"
                )
                Toast.makeText(activity, error.message ?: "更新包下载失败", Toast.LENGTH_LONG).show()
            }
        }
    }

    // Expects a lowercase 64-digit hex hash, which parse ensures by lowercasing.
    private suspend fun downloadAndVerify(release: AndroidReleaseInfo, mandatory: Boolean): File {
        require(release.sha256.matches(Regex("[0-9a-f]{64}"))) { "服务端未提供有效的 APK 校验值" }
        val url = AndroidReleaseParser.resolveDownloadUrl(releaseBase(), release.downloadUrl)
        require(url.startsWith("https://")) { "APK 下载地址必须使用 HTTPS" }
        val directory = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: error("设备下载目录不可用")
        val fileName = "skylark-${release.latestVersionCode}.apk"
        val output = File(directory, fileName)
        // Removes a leftover file so the download lands at exactly the path recorded below.
        if (output.exists()) output.delete()

        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle("Skylark ${release.latestVersionName}")
            .setDescription("正在下载官方安全更新")
            .setMimeType(APK_MIME)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(false)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, fileName)
        val downloadId = downloads.enqueue(request)
        // Recorded before waiting so a later check can find and resume this download through
        // handlePendingInstaller; apply writes asynchronously.
        preferences.edit()
            .putString(KEY_PENDING_PATH, output.absolutePath)
            .putInt(KEY_PENDING_VERSION, release.latestVersionCode)
            .putString(KEY_PENDING_VERSION_NAME, release.latestVersionName)
            .putString(KEY_PENDING_RELEASE_NOTES, release.releaseNotes)
            .putLong(KEY_PENDING_APK_SIZE, release.apkSizeBytes)
            .putBoolean(KEY_PENDING_MANDATORY, mandatory)
            .putString(KEY_PENDING_SHA256, release.sha256)
            .putLong(KEY_DOWNLOAD_ID, downloadId)
            .apply()
        return awaitDownloadAndVerify(downloadId, output, release.sha256)
    }

    // Returns true after taking over a matching download or cached file. A version or hash
    // mismatch, or neither a download id nor a file, discards the record and returns false. A
    // stored id of -1 means verification already finished, so the file is re-hashed.
    private fun handlePendingInstaller(release: AndroidReleaseInfo, userInitiated: Boolean): Boolean {
        val path = preferences.getString(KEY_PENDING_PATH, null) ?: return false
        val pendingVersion = preferences.getInt(KEY_PENDING_VERSION, 0)
        val pendingSha = preferences.getString(KEY_PENDING_SHA256, "").orEmpty()
        val file = File(path)
        val downloadId = preferences.getLong(KEY_DOWNLOAD_ID, -1L)
        if (!release.matchesPending(50, pendingVersion, pendingSha)) {
            discardPendingDownload()
            return false
        }
        if (downloadId <= 0L && !file.isFile) {
            discardPendingDownload()
            return false
        }
        publishReleaseState(release, AppUpdatePhase.DOWNLOADING)
        resumeDownload(downloadId, file, release, userInitiated)
        return true
    }

    // A positive id means the system download may still be running and is polled; otherwise the
    // cached file is hashed directly.
    private fun resumeDownload(
        downloadId: Long,
        file: File,
        release: AndroidReleaseInfo,
        userInitiated: Boolean
    ) {
        if (downloadJob?.isActive == true) return
        downloadJob = scope.launch {
            val result = runCatching {
                if (downloadId > 0) {
                    awaitDownloadAndVerify(downloadId, file, release.sha256)
                } else {
                    val hash = withContext(Dispatchers.IO) { sha256(file) }
                    require(hash.equals(release.sha256, ignoreCase = true)) { "缓存更新包校验失败，请重新下载" }
                    file
                }
            }
            result.onSuccess { apk ->
                val verified = confirmedReleaseAfterDownload() ?: return@onSuccess
                if (!verified.matchesPending(50, release.latestVersionCode, release.sha256)) {
                    return@onSuccess
                }
                publishReleaseState(verified, AppUpdatePhase.READY_TO_INSTALL)
                val verifiedMandatory = verified.isMandatory(50)
                // downloadId > 0 marks a download that just finished, so only then may a mandatory
                // release open the installer without a tap.
                if (shouldOpenAndroidInstaller(userInitiated, verifiedMandatory, downloadId > 0)) {
                    installApk(apk, release.latestVersionCode, verifiedMandatory)
                }
            }
            result.onFailure { error ->
                if (error is CancellationException) throw error
                clearPending()
                _state.value = _state.value.copy(
                    phase = if (checkJob?.isActive == true) AppUpdatePhase.CHECKING else AppUpdatePhase.ERROR,
                    errorMessage = error.message ?: "更新包下载失败"
                )
                refreshUpdateDialog()
                Toast.makeText(activity, error.message ?: "更新包下载失败", Toast.LENGTH_LONG).show()
            }
        }
    }

    // If the latest check failed, the phase becomes ERROR, keeping any earlier message, and null
    // stops the install.
    private suspend fun confirmedReleaseAfterDownload(): AndroidReleaseInfo? {
        if (!awaitAndroidReleaseCheck(
                { checkJob },
                { latestReleaseCheckSucceeded }
            )
        ) {
            _state.value = _state.value.copy(
                phase = AppUpdatePhase.ERROR,
                errorMessage = _state.value.errorMessage ?: "版本策略检查失败，请重新检查后继续安装"
            )
            refreshUpdateDialog()
            return null
        }
        return latestRelease
    }

    private suspend fun awaitDownloadAndVerify(downloadId: Long, output: File, expectedHash: String): File {
        // Polls every 900 ms until SUCCESSFUL. A vanished row or FAILED status throws with the
        // system reason code, and scope cancellation ends the wait through delay.
        while (scope.isActive) {
            val query = DownloadManager.Query().setFilterById(downloadId)
            val terminal = downloads.query(query).use { cursor ->
                if (!cursor.moveToFirst()) error("系统下载任务已丢失")
                val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                status to reason
            }
            when (terminal.first) {
                DownloadManager.STATUS_SUCCESSFUL -> break
                DownloadManager.STATUS_FAILED -> error("APK 下载失败（系统错误 ${terminal.second}）")
                else -> delay(900)
            }
        }
        require(output.isFile && output.length() > 0) { "APK 下载完成但文件不存在" }
        val hash = withContext(Dispatchers.IO) { sha256(output) }
        // A mismatching file is deleted before throwing, so it is never installed.
        if (!hash.equals(expectedHash, ignoreCase = true)) {
            output.delete()
            throw SecurityException("APK 完整性校验失败，已删除安装包")
        }
        // Dropping the id makes later resumes re-hash this file instead of querying a finished
        // download.
        preferences.edit().remove(KEY_DOWNLOAD_ID).apply()
        return output
    }

    private fun installApk(file: File, version: Int, mandatory: Boolean) {
        if (closed || activity.isFinishing || activity.isDestroyed) return
        // Rewrites the path, version and mandatory flag so the verified file survives for a later
        // continue-install.
        preferences.edit()
            .putString(KEY_PENDING_PATH, file.absolutePath)
            .putInt(KEY_PENDING_VERSION, version)
            .putBoolean(KEY_PENDING_MANDATORY, mandatory)
            .apply()
        runCatching {
            // Without install permission, this app's unknown-sources settings open and the
            // installer is skipped; the user then taps continue.
            if (!activity.packageManager.canRequestPackageInstalls()) {
                Toast.makeText(activity, "请允许 Skylark 安装官方更新", Toast.LENGTH_LONG).show()
                val settings = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:${activity.packageName}")
                }
                activity.startActivity(settings)
                return@runCatching
            }
            // The authority must match the manifest's FileProvider, and the read grant lets the
            // installer open the content URI.
            val uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                file
            )
            val installer = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, APK_MIME)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(installer)
        }.onFailure { error ->
            _state.value = _state.value.copy(
                phase = AppUpdatePhase.ERROR,
                errorMessage = error.message ?: "无法打开系统安装器，请重试"
            )
            refreshUpdateDialog()
        }
    }

    private fun publishReleaseState(
        release: AndroidReleaseInfo,
        phase: AppUpdatePhase,
        errorMessage: String? = null
    ) {
        // Replaces the whole state, so errorMessage is cleared unless passed.
        _state.value = AppUpdateUiState(
            true,
            currentVersionCode = 50,
            currentVersionName = "1.3.41",
            latestVersionCode = release.latestVersionCode,
            latestVersionName = release.latestVersionName,
            releaseNotes = release.releaseNotes,
            apkSizeBytes = release.apkSizeBytes,
            mandatory = release.isMandatory(50),
            phase = phase,
            errorMessage = errorMessage
        )
        refreshUpdateDialog()
    }

    private fun publishLocalPreviewState(manual: Boolean) {
        // Clearing latestRelease hides the dialog. A manual call reports UP_TO_DATE and an
        // automatic one IDLE.
        latestRelease = null
        _state.value = AppUpdateUiState(
            true,
            currentVersionCode = 50,
            currentVersionName = "1.3.41",
            latestVersionCode = 50,
            latestVersionName = "1.3.41",
            phase = if (manual) AppUpdatePhase.UP_TO_DATE else AppUpdatePhase.IDLE
        )
        refreshUpdateDialog()
    }

    // The release server. The system property obrivex.gateway points a run at another server (the
    // stand-in server of stubs/ on this machine).
    private fun releaseBase(): String = System.getProperty("obrivex.gateway") ?: "https://www.skylark.example"

    // Builds pointing at a local development server skip the updater.
    private fun shouldSuppressUpdater(): Boolean {
        val base = releaseBase().trim().lowercase()
        return base.startsWith("http://10.0.2.2") ||
            base.startsWith("http://127.0.0.1") ||
            base.startsWith("http://localhost")
    }

    private fun discardPendingDownload() {
        // Cancelled before clearing so the old coroutine cannot act on the removed record.
        downloadJob?.cancel()
        downloadJob = null
        clearPending()
    }

    private fun clearPending() {
        // remove drops the system download entry. clear then wipes every key in this preferences
        // file, not only the paths.
        val id = preferences.getLong(KEY_DOWNLOAD_ID, -1L)
        if (id > 0) downloads.remove(id)
        preferences.getString(KEY_PENDING_PATH, null)?.let { File(it).delete() }
        preferences.edit().clear().apply()
    }

    // Streams the file in DEFAULT_BUFFER_SIZE chunks and returns lowercase hex, two digits per
    // byte, so 64 characters for the 32-byte digest.
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read > 0) digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    // Binary units with one decimal in the default locale: 1572864 gives 1.5 MB, 2048 gives 2.0
    // KB, 512 gives 512 B.
    private fun formatBytes(bytes: Long): String = when {
        bytes >= 1024L * 1024L -> "%.1f MB".format(bytes / 1024.0 / 1024.0)
        bytes >= 1024L -> "%.1f KB".format(bytes / 1024.0)
        else -> "$bytes B"
    }

    private companion object {
        /**
         * Five minutes, 300000 ms.
         */
        const val CHECK_INTERVAL_MS = 5 * 60 * 1000L
        const val APK_MIME = "application/vnd.android.package-archive"
        const val KEY_PENDING_PATH = "pending_path"
        const val KEY_PENDING_VERSION = "pending_version"
        const val KEY_PENDING_VERSION_NAME = "pending_version_name"
        const val KEY_PENDING_RELEASE_NOTES = "pending_release_notes"
        const val KEY_PENDING_APK_SIZE = "pending_apk_size"
        const val KEY_PENDING_MANDATORY = "pending_mandatory"
        const val KEY_PENDING_SHA256 = "pending_sha256"
        const val KEY_DOWNLOAD_ID = "download_id"
    }
}
