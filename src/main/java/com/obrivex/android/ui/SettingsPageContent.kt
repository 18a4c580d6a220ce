/*
 * Renders the settings screen by mapping a page key to one composable: null shows the root list,
 * known keys show titled sub pages or published documents, and any other key renders nothing. All
 * navigation works by writing the shared page state, which the caller passes back in as the key.
 * Most sub pages return to the root by setting that state to null. The cache confirmation and
 * about dialogs are only requested by setting boolean states, which this code never reads itself.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class SettingsPageContent(
    private val loggedIn: Boolean,
    private val clearCacheNow: () -> Unit,
    private val requestLogout: () -> Unit,
    private val onClose: () -> Unit,
    private val page: MutableState<String?>,
    private val tabletLandscape: Boolean,
    private val tabletPortrait: Boolean,
    private val phoneLandscape: Boolean,
    private val cacheBytes: MutableState<Long>,
    private val showClearCacheConfirm: MutableState<Boolean>,
    private val showAbout: MutableState<Boolean>,
    private val appUpdateState: State<AppUpdateUiState>,
    private val vm: AppViewModel,
    private val onLogout: () -> Unit,
    private val onEditPublicProfile: () -> Unit,
    private val onRequestLogin: () -> Unit,
) : @Composable (String?) -> Unit {
    @Composable
    override fun invoke(p: String?) {
        when (p) {
            // The root reads cacheBytes.value and appUpdateState.value during composition, so a
            // change to either recomposes it.
            null -> SettingsRoot(
                loggedIn = loggedIn,
                cacheBytes = cacheBytes.value,
                onClearCache = { clearCacheOrConfirm(clearCacheNow, showClearCacheConfirm) },
                onLogin = requestLogout,
                onClose = onClose,
                onNavigate = { page.value = it },
                onShowAbout = { showAbout.value = true },
                updateState = appUpdateState.value,
                tabletLandscape = tabletLandscape,
                tabletPortrait = tabletPortrait,
                phoneLandscape = phoneLandscape,
            )
            "appearance" -> SubPage("外观与背景", { page.value = null }) {
                AppearancePage(vm, loggedIn)
            }
            "general" -> SubPage("通用设置", { page.value = null }) {
                GeneralPage()
            }
            "font" -> SubPage("字体大小", { page.value = null }) {
                FontSizePage()
            }
            "notify" -> SubPage("通知设置", { page.value = null }) {
                NotifyPage()
            }
            "privacy" -> SubPage("隐私设置", { page.value = null }) {
                PrivacyPage(vm, loggedIn, onRequestLogin)
            }
            // Identity bindings is opened from the account page, so back returns there.
            "identity" -> SubPage("实名绑定账号", { page.value = "account" }) {
                IdentityBindingsPage(vm)
            }
            // A class can't stand for a composable lambda at run time: the page is called from one.
            "account" -> SubPage(
                "账号与安全",
                { page.value = null },
            ) {
                // A fresh wrapper is built on each recomposition of this block. It keeps no state
                // of its own and receives the page state so that its identity action can navigate.
                AccountSecurityPageContent(
                    vm = vm,
                    loggedIn = loggedIn,
                    requestLogout = requestLogout,
                    onLogout = onLogout,
                    onEditPublicProfile = onEditPublicProfile,
                    onRequestLogin = onRequestLogin,
                    page = page,
                )(this)
            }
            "faq" -> PublishedDocumentPage("HELP", "帮助中心", { page.value = null })
            "community" -> PublishedDocumentPage("COMMUNITY", "社区指南", { page.value = null })
            "policy" -> PublishedDocumentPage("PRIVACY", "隐私政策", { page.value = null })
            "terms" -> PublishedDocumentPage("TERMS", "用户服务协议", { page.value = null })
            "creator" -> PublishedDocumentPage("CREATOR", "创作者协议", { page.value = null })
        }
    }

    /**
     * Reads AppSettings.confirmClear at click time. When it is true, this only raises the
     * confirmation state and leaves the clearing to whatever handles that dialog. Otherwise it
     * clears the cache at once.
     */
    private fun clearCacheOrConfirm(clearCache: () -> Unit, confirm: MutableState<Boolean>) {
        if (AppSettings.confirmClear.value) {
            confirm.value = true
        } else {
            clearCache()
        }
    }
}
