package com.obrivex.android.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.SingletonImageLoader
import coil3.compose.LocalPlatformContext
import kotlinx.coroutines.launch

import com.obrivex.android.platform.UserProfile

/** The settings root: no sub-page selected (SettingsContent3's pageState, SettingsPageContent's key). */
internal val SETTINGS_PAGE_ROOT: String? = null

/**
 * The settings overlay: SettingsContent3's animated pages over the page map of SettingsPageContent, the cache size and its clearing (with
 * the confirmation when AppSettings asks for it) and the About dialog with its update section (SettingsScreenContentB on phones, C on tablets).
 */
@Composable
fun SettingsScreen(
    appViewModel: AppViewModel,
    authState: Boolean,
    onLogout: () -> Unit,
    onBack: () -> Unit,
    onOpenSystem: () -> Unit,
    onOpenLogin: () -> Unit,
    initialPage: String? = null,
) {
    val page = rememberSaveable { mutableStateOf(initialPage) }
    val cacheBytes = remember { mutableStateOf(0L) }
    val showClearCacheConfirm = remember { mutableStateOf(false) }
    val clearing = remember { mutableStateOf(false) }
    val showAbout = remember { mutableStateOf(false) }
    val notesOpen = remember { mutableStateOf(false) }
    val updates = rememberPlatformAppUpdateController()
    val updateState = updates.state.collectAsState()
    val scope = rememberCoroutineScope()
    val imageLoader = SingletonImageLoader.get(LocalPlatformContext.current)
    LaunchedEffect(Unit) { cacheBytes.value = computeCacheSize() }
    val clearNow: () -> Unit = {
        if (!clearing.value) {
            clearing.value = true
            scope.launch { clearCacheAndReport(imageLoader, cacheBytes, clearing) }
        }
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        SettingsContent3(
            pageState = page,
            loggedIn = authState,
            clearCacheNow = clearNow,
            requestLogout = if (authState) onLogout else onOpenLogin,
            onClose = onBack,
            cacheBytesState = cacheBytes,
            showClearCacheConfirmState = showClearCacheConfirm,
            showAboutState = showAbout,
            appUpdateState = updateState,
            vm = appViewModel,
            onLogout = onLogout,
            onEditPublicProfile = onOpenSystem,
            onRequestLogin = onOpenLogin,
        )(this)
        if (showAbout.value) {
            val update = updateState.value
            val identity = rememberPlatformAppIdentity()
            val tablet = isTabletLandscapeWindow(maxWidth, maxHeight) || isTabletPortraitWindow(maxWidth, maxHeight)
            val notesIndex = if (notesOpen.value) Int.MAX_VALUE else 3
            val subtitle = "当前版本 ${identity.versionName}" + identity.filingNumber?.let { "\n$it" }.orEmpty()
            val accent = MaterialTheme.colorScheme.primary.toArgb().toLong()
            val close = { showAbout.value = false; notesOpen.value = false }
            // The legal links open their settings pages under the closed dialog.
            val select: (String) -> Unit = { close(); page.value = it }
            AlertDialog(
                onDismissRequest = close,
                title = { Text("关于 ${identity.name}") },
                // A class can't stand for the slot's lambda at run time: the section is called from one.
                text = {
                    if (tablet) {
                        SettingsScreenContentC(update.supported, accent, subtitle, update, updates::checkForUpdate, { notesOpen.value = true }, updates::startUpdate, select, close, update.updateAvailable, notesIndex, update.releaseNotes.lines().size)()
                    } else {
                        SettingsScreenContentB(update.supported, accent, subtitle, update, updates::checkForUpdate, { notesOpen.value = true }, updates::startUpdate, select, close, notesIndex)()
                    }
                },
                // The section holds its own actions.
                confirmButton = {},
            )
        }
    }
    if (showClearCacheConfirm.value) {
        AlertDialog(
            onDismissRequest = { showClearCacheConfirm.value = false },
            title = { Text("清理缓存") },
            text = { Text("将清理图片、视频等缓存（${formatBytes(cacheBytes.value)}），不影响账号和作品数据。") },
            confirmButton = { TextButton(onClick = { showClearCacheConfirm.value = false; clearNow() }) { Text("清理") } },
            dismissButton = { TextButton(onClick = { showClearCacheConfirm.value = false }) { Text("取消") } },
        )
    }
}

/** The side menu's settings entry (the scaffold's overlay): the activity's view model. */
@Composable
fun AppSettingsScreen(modifier: Modifier, onBack: () -> Unit) {
    val vm: AppViewModel = viewModel()
    val loggedIn = vm.loggedIn.collectAsState()
    androidx.compose.foundation.layout.Box(modifier) {
        SettingsScreen(vm, loggedIn.value, onLogout = { vm.logout(); onBack() }, onBack = onBack, onOpenSystem = {}, onOpenLogin = onBack)
    }
}

/** The public profile editor opened from settings. */
@Composable
fun ProfileSettingsPage(appViewModel: AppViewModel, profile: UserProfile, onBack: () -> Unit) {
    EditProfileScreen(vm = appViewModel, initial = profile, onClose = onBack, active = true)
}
