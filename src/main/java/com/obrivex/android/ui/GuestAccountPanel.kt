/*
 * Draws a guest account screen with three views: a profile summary, a management view (device list
 * with revoke, data export, account deletion and logout), and a help page built from a published
 * document. All state lives in remembered Compose state inside GuestAccountPanel. The
 * managementPage and helpPage flags choose which view shows, and dialogs draw on top of it. Server
 * results are applied only while activeGuestAccount still matches the session captured at first
 * composition. Most mutating actions go through guest(), which allows one at a time through
 * guestBusy and shows failures in guestError. GuestHelpPage loads through a suspend function it is
 * given and retries by bumping a key.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.ComplianceIdentityStatus
import com.obrivex.android.platform.PlatformApi
import com.obrivex.android.platform.PublicLegalDocument
import com.obrivex.android.platform.UserProfile
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Back handling needs isActivePage, isActive and LocalPageDisplayed all true. The two callbacks
 * tell the parent whether a management or help view covers the profile.
 */
@Composable
fun GuestAccountPanel(
    vm: AppViewModel,
    modifier: Modifier = Modifier,
    topInset: Dp = 0.dp,
    onBack: () -> Unit = {},
    isActivePage: Boolean = true,
    isActive: Boolean = true,
    onManagementVisibilityChange: (Boolean) -> Unit = {},
    onProfileVisibilityChange: (Boolean) -> Unit = {},
) {
    // With no runtime the composable emits nothing, so none of the state or effects below exist
    // for that composition.
    val runtime = vm.runtime ?: return
    val scope = rememberCoroutineScope()
    var confirmDelete by remember { mutableStateOf(false) }
    var deleteConfirmation by remember { mutableStateOf("") }
    var guestError by remember { mutableStateOf("") }
    var guestBusy by remember { mutableStateOf(false) }
    var devices by remember { mutableStateOf(emptyList<PlatformApi.GuestDevice>()) }
    var devicesLoaded by remember { mutableStateOf(false) }
    var devicesLoading by remember { mutableStateOf(false) }
    var devicesError by remember { mutableStateOf("") }
    var devicesRetry by remember { mutableStateOf(0) }
    var selectedDevice by remember { mutableStateOf<PlatformApi.GuestDevice?>(null) }
    var profile by remember { mutableStateOf<UserProfile?>(null) }
    var complianceIdentity by remember { mutableStateOf<ComplianceIdentityStatus?>(null) }
    var helpPage by remember { mutableStateOf(false) }
    var managementPage by remember { mutableStateOf(false) }
    var profileRetry by remember { mutableStateOf(0) }
    var identityLoading by remember { mutableStateOf(true) }
    var identityError by remember { mutableStateOf("") }
    var profileError by remember { mutableStateOf("") }
    // Both values are remembered without keys, so they fix the user id and account version seen
    // when the panel first composed, even if sign-in changes later.
    val activeGuest = remember { runtime.authStore.currentAuth()?.userId }
    val accountVersion = remember { runtime.authStore.accountVersion }
    // Results are only applied while the same guest session is still signed in.
    fun activeGuestAccount() = runtime.authStore.currentAuth()?.userId == activeGuest &&
        runtime.authStore.accountVersion == accountVersion &&
        runtime.authStore.isGuest
    // Sets guestBusy synchronously before launching, so a second tap in the same frame returns
    // early. The action runs only if the session still matches, and errors are shown only under
    // the same check. The finally block always clears busy. CancellationException is rethrown so a
    // cancelled scope is not reported as a failure.
    fun guest(action: suspend () -> Unit) {
        if (guestBusy) return
        guestBusy = true
        guestError = ""
        scope.launch {
            try {
                if (activeGuestAccount()) action()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (activeGuestAccount()) guestError = error.message ?: "操作未完成，请重新核对状态"
            } finally {
                guestBusy = false
            }
        }
    }
    // The file helper shares guestError and guestBusy with guest(), so a running or failed file
    // export shows in the same error text and disables the same buttons.
    val workFiles = rememberWorkDetailsBackupFiles(
        onRead = { },
        onError = { guestError = it },
        onBusy = { guestBusy = it },
    ) {}
    // Keyed on managementPage and devicesRetry, this reloads whenever the management view opens or
    // onRefresh increments the counter. It does nothing while the view is closed. devicesLoaded
    // stays true after the first success, so a later failing reload keeps the previous list
    // alongside the error.
    LaunchedEffect(managementPage, devicesRetry) {
        if (!managementPage) return@LaunchedEffect
        devicesLoading = true
        devicesError = ""
        try {
            val loaded = runtime.api.guestDevices()
            if (activeGuestAccount()) {
                devices = loaded
                devicesLoaded = true
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (activeGuestAccount()) devicesError = error.message ?: "设备信息未读取成功，请重试"
        } finally {
            if (activeGuestAccount()) devicesLoading = false
        }
    }
    // The effect and onDispose below read these holders, so they always call the latest callbacks
    // without restarting when the parent passes new lambdas.
    val currentManagementVisibilityChange by rememberUpdatedState(onManagementVisibilityChange)
    val currentProfileVisibilityChange by rememberUpdatedState(onProfileVisibilityChange)
    // Gates the back handlers, so hidden or inactive pages do not consume back presses.
    val pageActive = isActivePage && isActive && LocalPageDisplayed.current
    // Example: with the help view open on the active page, the parent is told management is
    // visible and profile is hidden. isActive is not a key, so changing it alone sends no update.
    LaunchedEffect(isActivePage, managementPage, helpPage) {
        currentManagementVisibilityChange(isActivePage && (managementPage || helpPage))
        currentProfileVisibilityChange(!managementPage && !helpPage)
    }
    // On leaving composition, the parent is reset to profile visible and management hidden, so it
    // is not left in the management state.
    DisposableEffect(Unit) {
        onDispose {
            currentManagementVisibilityChange(false)
            currentProfileVisibilityChange(true)
        }
    }
    // Two parallel loads: the profile and the identity status. They therefore
    // fail, report and retry independently. Bumping profileRetry restarts both.
    LaunchedEffect(activeGuest, profileRetry) {
        // Clearing profile first means a retry shows empty fields rather than stale data until the
        // new fetch returns. activeGuest is fixed by remember, so in practice only profileRetry
        // restarts this effect.
        launch {
            profile = null
            profileError = ""
            try {
                val loadedProfile = runtime.api.fetchProfile()
                if (activeGuestAccount()) profile = loadedProfile
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (activeGuestAccount()) {
                    profile = null
                    profileError = "资料读取失败：${error.message ?: "请重试"}"
                }
            }
        }
        // identityLoading turns true on every (re)load and is cleared in finally only when the
        // session still matches.
        launch {
            complianceIdentity = null
            identityError = ""
            identityLoading = true
            try {
                val loadedIdentity = runtime.api.guestIdentityStatus()
                if (activeGuestAccount()) complianceIdentity = loadedIdentity
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (activeGuestAccount()) identityError = "实名状态读取失败：${error.message ?: "请重试"}"
            } finally {
                if (activeGuestAccount()) identityLoading = false
            }
        }
    }
    // Order decides the label: loading beats error, error beats status. UNVERIFIED gives an empty
    // label, and a null result with no error falls to the pending-confirmation text.
    val displayedIdentityStatus = when {
        identityLoading -> "实名状态读取中"
        identityError.isNotEmpty() -> "实名状态待确认"
        complianceIdentity == ComplianceIdentityStatus.VERIFIED -> "已实名认证"
        complianceIdentity == ComplianceIdentityStatus.PENDING -> "实名核验中"
        complianceIdentity == ComplianceIdentityStatus.UNVERIFIED -> ""
        else -> "实名状态待确认"
    }
    // Covers only the management view, and only while no dialog is open. The dialogs close through
    // their own dismiss requests, and the help page installs its own handler.
    PlatformBackHandler(
        enabled = pageActive && managementPage && !helpPage &&
            !confirmDelete && selectedDevice == null,
    ) { managementPage = false }
    // helpPage takes precedence, because both other views require it false. The two dialogs are
    // drawn after the views, so they appear above whichever view is showing.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        if (!managementPage && !helpPage) {
            // actionLabel joins whichever of the two load errors are non-empty, for example two
            // messages separated by a full-width semicolon. Its action bumps profileRetry, which
            // reloads both the profile and the identity status.
            GuestProfileContent(
                nickname = profile?.nickname ?: "",
                username = profile?.username ?: "",
                avatarUrl = profile?.avatarUrl ?: "",
                identityLabel = displayedIdentityStatus,
                modifier = Modifier.padding(top = topInset),
                actionLabel = listOf(profileError, identityError).filter(String::isNotEmpty).joinToString("；"),
                onAction = {
                    profileRetry += 1
                },
                onUpgrade = { runtime.authStore.requestGuestUpgrade() },
                onDiscover = onBack,
                onHelp = { helpPage = true },
                onPrivacy = { managementPage = true },
            )
        }
        if (managementPage && !helpPage) {
            // onRevoke only selects a device, which opens the confirmation dialog below. The
            // actual revoke and the export run through guest(), and logout is refused while a
            // guest action is busy or the session no longer matches.
            GuestAccountManagementContent(
                devices = devices,
                devicesLoaded = devicesLoaded,
                devicesLoading = devicesLoading,
                deviceError = devicesError,
                error = guestError,
                busy = guestBusy,
                onBack = { managementPage = false },
                onUpgrade = { runtime.authStore.requestGuestUpgrade() },
                onRefresh = { devicesRetry += 1 },
                onRevoke = {
                    guestError = ""
                    selectedDevice = it
                },
                onExport = {
                    guest {
                        // The export is fetched first and written under a fixed file name, only if
                        // the same guest session is still signed in.
                        val backup = runtime.api.guestDataExport()
                        if (activeGuestAccount()) workFiles.exportFile("wovoon-guest-data.json", backup)
                    }
                },
                onHelp = { helpPage = true },
                onDelete = {
                    deleteConfirmation = ""
                    guestError = ""
                    confirmDelete = true
                },
                onLogout = {
                    if (!guestBusy && activeGuestAccount()) vm.logout()
                },
            )
        }
        // The help page gets pageActive for its back handler and loads the HELP document through
        // the platform API.
        if (helpPage) {
            GuestHelpPage(
                onBack = { helpPage = false },
                isActive = pageActive,
                load = { runtime.api.fetchPublicLegalDocument("HELP") },
            )
        }
        // Dismissal is blocked while busy, so a pending revoke result and any error still have
        // this dialog to appear in.
        selectedDevice?.let { device ->
            AlertDialog(
                onDismissRequest = { if (!guestBusy) selectedDevice = null },
                title = { Text("设备详情") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(device.description)
                        if (guestBusy) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                        }
                        if (guestError.isNotEmpty()) {
                            Text(guestError, color = MaterialTheme.colorScheme.error)
                        }
                    }
                },
                confirmButton = {
                    TextButton(
                        enabled = !guestBusy,
                        shape = AppCorners.control,
                        onClick = {
                            guest {
                                // On success the device is dropped from the local list at once,
                                // and devicesRetry is bumped so the device effect reloads from the
                                // server. That reload happens only while managementPage is still
                                // true.
                                runtime.api.revokeGuestDevice(device.id)
                                if (activeGuestAccount()) {
                                    selectedDevice = null
                                    devices = devices.filterNot { it.id == device.id }
                                    devicesRetry += 1
                                }
                            }
                        },
                    ) {
                        Text("移除设备")
                    }
                },
                dismissButton = {
                    TextButton(
                        enabled = !guestBusy,
                        shape = AppCorners.control,
                        onClick = { selectedDevice = null },
                    ) { Text("取消") }
                },
            )
        }
        // Deletion is gated twice: the user must type a confirmation word, and the server issues a
        // challenge that must be returned with that word.
        if (confirmDelete) {
            AlertDialog(
                onDismissRequest = { if (!guestBusy) confirmDelete = false },
                title = { Text("删除账号") },
                text = {
                    Column(
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text("账号和云端游戏进度将删除，无法恢复。若要保留进度，请取消并绑定手机号。输入 DELETE 或 删除 确认。")
                        // The confirm button compares the trimmed input with the two accepted
                        // words, case-sensitively. For example, " DELETE " enables it but "delete"
                        // does not.
                        OutlinedTextField(
                            value = deleteConfirmation,
                            onValueChange = { deleteConfirmation = it },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !guestBusy,
                            label = { Text("确认删除") },
                            placeholder = { Text("DELETE") },
                            singleLine = true,
                        )
                        if (guestBusy) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                        }
                        if (guestError.isNotEmpty()) {
                            Text(guestError, color = MaterialTheme.colorScheme.error)
                        }
                    }
                },
                confirmButton = {
                    TextButton(
                        enabled = !guestBusy &&
                            deleteConfirmation.trim() in listOf("DELETE", "删除"),
                        shape = AppCorners.control,
                        onClick = {
                            guestBusy = true
                            guestError = ""
                            val owner = runtime.authStore.currentAuth()?.userId
                            scope.launch {
                                // Deletion does not use guest(). It sets busy itself and checks
                                // only that the user id captured at click is still signed in, not
                                // the account version or the guest flag.
                                try {
                                    // A fresh challenge is requested on every attempt, and the
                                    // confirm call starts only after the challenge returns.
                                    runtime.api.guestDeletionConfirm(runtime.api.guestDeletionChallenge(), deleteConfirmation.trim())
                                    if (runtime.authStore.currentAuth()?.userId == owner) {
                                        deleteConfirmation = ""
                                        confirmDelete = false
                                        // Guest recovery data is cleared before logout, and only
                                        // after the server accepted the deletion.
                                        runtime.authStore.clearGuestRecovery()
                                        vm.logout()
                                    }
                                } catch (error: CancellationException) {
                                    throw error
                                } catch (error: Exception) {
                                    if (runtime.authStore.currentAuth()?.userId == owner) {
                                        guestError = error.message ?: "删除失败，请稍后重试"
                                    }
                                } finally {
                                    // Busy is cleared even when the owner changed, so the dialog's
                                    // buttons do not stay disabled.
                                    guestBusy = false
                                }
                            }
                        },
                    ) { Text("删除") }
                },
                dismissButton = {
                    TextButton(
                        enabled = !guestBusy,
                        shape = AppCorners.control,
                        onClick = { confirmDelete = false },
                    ) { Text("取消") }
                },
            )
        }
    }
}

/**
 * Shows one of three states: the loaded document, the last load error with a retry button, or a
 * spinner while neither exists. A loaded document always wins, so a later failure never replaces
 * content already shown.
 */
@Composable
private fun GuestHelpPage(
    onBack: () -> Unit,
    isActive: Boolean,
    load: suspend () -> PublicLegalDocument,
) {
    var document by remember { mutableStateOf<PublicLegalDocument?>(null) }
    var loadFailure by remember { mutableStateOf("") }
    var reloadToken by remember { mutableStateOf(0) }
    // The effect first runs with token 0, and each retry tap increments the token to rerun it. The
    // failure text is cleared only on success.
    LaunchedEffect(reloadToken) {
        runCatching { load() }
            .onSuccess {
                document = it
                loadFailure = ""
            }
            .onFailure { loadFailure = it.message ?: "帮助内容加载失败" }
    }
    // Back presses reach this page only while the caller reports it active.
    PlatformBackHandler(isActive, onBack)
    Column(
        modifier = Modifier.fillMaxSize()
            .background(MaterialTheme.colorScheme.surface)
            .statusBarsPadding().navigationBarsPadding(),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppBackButton(onClick = onBack)
            Text(
                "帮助与反馈",
                modifier = Modifier.weight(1f),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            // Balances the back button on the left, so the weighted title text is centred in the
            // row.
            Spacer(modifier = Modifier.size(48.dp))
        }
        // Reaching the elvis branch means no document has loaded yet. A non-empty loadFailure then
        // picks the error view over the spinner.
        document?.let { legalDocument ->
            Column(
                modifier = Modifier.weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                Text(
                    text =
                        "当前生效版本 ${legalDocument.version.ifBlank { "—" }} · 正文来自平台发布中心",
                    modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
                // After normalizing, one level-two heading line and the newlines after it are
                // removed, but only at the very start. For example, "## Help\n\nBody" becomes
                // "Body", while a heading later in the text stays.
                MarkdownStringViewer(
                    md = normalizeCommunityRichText(legalDocument.contentHtml)
                        .replaceFirst(Regex("^##\\s+[^\\n]+\\n+"), ""),
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                )
            }
        } ?: if (loadFailure.isNotEmpty()) Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                loadFailure,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
            )
            TextButton(
                shape = AppCorners.control,
                onClick = { reloadToken += 1 },
            ) {
                Text("重试")
            }
        } else Box(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            contentAlignment = Alignment.Center,
        ) { CircularProgressIndicator(modifier = Modifier.size(26.dp), strokeWidth = 2.dp) }
    }
}

/** Published rich text as the markdown viewer takes it: one kind of line break, no outer blank lines. */
private fun normalizeCommunityRichText(text: String): String = text.replace("\r\n", "\n").trim()
