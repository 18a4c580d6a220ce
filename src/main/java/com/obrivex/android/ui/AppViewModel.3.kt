package com.obrivex.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obrivex.android.R
import com.obrivex.android.platform.AccountSecurity
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.CommunityComment
import com.obrivex.android.platform.HumanCaptcha
import com.obrivex.android.platform.ProfileMediaUpdateResult
import com.obrivex.android.runtime.AppRuntime
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {
    internal var runtime: AppRuntime? = null
    internal var profileRevision = 0L
    internal val postComposerNavigation = PostComposerNavigation()
    internal val accountRefreshRequests = AccountRequestGuard()
    internal val profileRefreshRequests = AccountRequestGuard()
    internal val profileMediaRequests = AccountRequestGuard()
    internal val preferenceRequests = AccountRequestGuard()
    internal val legalConsentRequests = AccountRequestGuard()
    internal val securityReadRequests = AccountRequestGuard()
    internal val securityActionRequests = AccountRequestGuard()
    internal val securityCaptchaRequests = AccountRequestGuard()
    internal val profileTextRequests = AccountRequestGuard()
    internal val profileWorksRequests = AccountRequestGuard()
    internal val loginRequests = AccountRequestGuard()
    internal val smsRequests = AccountRequestGuard()
    internal val captchaRequests = AccountRequestGuard()
    val compliance = ComplianceController()
    internal val _loggedIn = MutableStateFlow(false)
    val loggedIn: StateFlow<Boolean> = _loggedIn.asStateFlow()
    internal val _accountUiGeneration = MutableStateFlow(0L)
    val accountUiGeneration: StateFlow<Long> = _accountUiGeneration.asStateFlow()
    internal val _wovanId = MutableStateFlow("")
    val wovanId: StateFlow<String> = _wovanId.asStateFlow()
    internal val _ready = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = _ready.asStateFlow()
    internal val _startupProgress = MutableStateFlow(0.08f)
    val startupProgress: StateFlow<Float> = _startupProgress.asStateFlow()
    internal val _status = MutableStateFlow("WoovoonGame · 离线可用")
    val status: StateFlow<String> = _status.asStateFlow()
    internal val _gameLoginRequested = MutableStateFlow(false)
    val gameLoginRequested: StateFlow<Boolean> = _gameLoginRequested.asStateFlow()
    internal var pendingLoginGame: WorkPlayRequest? = null

    val workPlayer = WorkPlayerController()
    internal val designCommunityCommentStore = mutableMapOf<String, List<CommunityComment>>()

    private val _legalConsent = MutableStateFlow(LegalConsentUiState())
    private val _login = MutableStateFlow(LoginForm())
    private val _accountSecurity = MutableStateFlow<AccountSecurity?>(null)
    private val _accountSecurityLoading = MutableStateFlow(false)
    private val _accountSecurityError = MutableStateFlow<String?>(null)
    private val _accountSecurityActionBusy = MutableStateFlow(false)
    internal val _profileMediaStage = MutableStateFlow<String?>(null)
    val profileMediaStage = _profileMediaStage.asStateFlow()
    fun refreshProfile() {
        val appRuntime = runtime ?: return
        // No refresh while a media update is in progress, since its result could replace the media
        // state being written.
        if (!appRuntime.isOnline() || _profileMediaStage.value != null) return
        val request = profileRefreshRequests.begin(appRuntime.authStore) ?: return
        // The revision is captured before the call so a response is dropped if the profile changed
        // locally while it was loading.
        val revision = profileRevision
        viewModelScope.launch {
            runCatching { appRuntime.api.profile() }
                .onSuccess {
                    if (request.isCurrent(appRuntime.authStore, revision)) {
                        applyProfile(request, it, appRuntime)
                    }
                }
        }
    }

    fun uploadOfficialProfileBanner(
        banner: OfficialProfileBanner,
        onDone: (ProfileMediaUpdateResult?, String) -> Unit,
    ) {
        val appRuntime = runtime ?: return onDone(null, "应用尚未初始化")
        if (!appRuntime.isOnline()) return onDone(null, "请先登录")
        if (_accountSecurityActionBusy.value) return onDone(null, "另一项操作正在进行")
        // A null from begin means this call never starts and onDone is not called; past this point
        // the busy flag and media stage are owned by this request.
        val request = profileMediaRequests.begin(appRuntime.authStore) ?: return
        _accountSecurityActionBusy.value = true
        // Invalidates any profile refresh already in flight so its older response cannot overwrite
        // the banner set here.
        profileRefreshRequests.invalidate()
        _profileMediaStage.value = "正在设置官方背景"
        viewModelScope.launch {
            try {
                val result = appRuntime.api.uploadOfficialProfileMedia(banner, text(R.string.official_banner_create))
                // A stale request, from a changed account or a newer request, ends silently and
                // delivers no result to onDone.
                if (!request.isCurrent(appRuntime.authStore)) return@launch
                onDone(result, uiText(R.string.save_success))
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                if (request.isCurrent(appRuntime.authStore)) {
                    onDone(null, cause.message ?: uiText(R.string.official_banner_create))
                }
            } finally {
                if (request.isCurrent(appRuntime.authStore)) {
                    _profileMediaStage.value = null
                }
                // Runs on success, failure and cancellation alike, so the busy flag cannot stay
                // set after this request.
                releaseBusy(request, appRuntime, _accountSecurityActionBusy)
            }
        }
    }

    fun consumeGameLoginRequest() {
        _gameLoginRequested.value = false
    }

    internal fun syncPlayHistoryOwner() {
        val authStore = runtime?.authStore ?: return
        // Signed out selects no owner; a login still pending uses an empty owner.
        val accountId = if (authStore.isLoggedIn()) {
            if (!authStore.isLoginPending()) {
                authStore.currentAuth()?.userId.orEmpty()
            } else {
                ""
            }
        } else {
            null
        }
        AppSettings.selectPlayHistoryOwner(accountId)
    }

    internal fun continuePendingLogin() {
        val appRuntime = runtime ?: return
        // Continues only while a login is pending and legal consent has been accepted.
        if (!appRuntime.authStore.isLoginPending() || !_legalConsent.value.accepted) return
        val request = loginRequests.begin(appRuntime.authStore) ?: return
        _login.value = _login.value.copy(
            busy = true,
            error = null,
            retrying = true,
        )
        viewModelScope.launch {
            try {
                val auth = appRuntime.api.completePendingLogin()
                if (!request.isCurrent(appRuntime.authStore)) return@launch
                // Auth state is refreshed before the success path is applied, so it sees the
                // completed login.
                appRuntime.refreshAuthState()
                applyLoginSuccess(auth, appRuntime, request)
            } catch (failure: Exception) {
                if (request.isCurrent(appRuntime.authStore)) {
                    _login.value = _login.value.copy(
                        busy = false,
                        error = failure.message
                            ?: R.string.login_error_network.text(),
                        loginStage = null,
                        pendingUsername = appRuntime.authStore.pendingUsername().orEmpty(),
                        pendingReason = appRuntime.authStore.pendingReason(),
                    )
                }
            } finally {
                // The busy flag is cleared in finally, so a failure or a stale result cannot leave
                // the form stuck as busy.
                releaseBusy(request, appRuntime) { _login.value.busy }
            }
        }
    }

    fun retryPendingLogin() {
        // Ignored while a login attempt is running, so taps cannot start overlapping attempts.
        if (_login.value.busy) return
        continuePendingLogin()
    }

    internal suspend fun downloadWorkApk(listing: AppListing) {
        check(listing.androidDownloadAvailable) { "作品尚未开放本地下载" }
        val appRuntime = checkNotNull(runtime) { "服务尚未就绪，请重试" }
        // Captured before the suspending request so an account switch during it can be detected
        // below.
        val accountVersion = appRuntime.authStore.accountVersion
        val request = appRuntime.api.requestApkDownload(listing.id)
        // Throws if the scope was cancelled while waiting, so no download is queued for a screen
        // that has gone away.
        currentCoroutineContext().ensureActive()
        // Fails with an IllegalStateException rather than queuing a download for a different or
        // signed-out account.
        check(
            accountVersion == appRuntime.authStore.accountVersion &&
                appRuntime.authStore.isLoggedIn(),
        ) { "账号已变化，请重试" }
        enqueueWorkApkDownload(request, listing.title)
    }

    internal fun isBackendEndpointUnavailable(error: Throwable): Boolean {
        val text = error.message.orEmpty().trim()
        // Any message containing "404" counts, even when it is only part of a longer message.
        return text.equals("Not Found", ignoreCase = true) ||
            text.contains("404") ||
            text.contains("not found", ignoreCase = true)
    }

    internal fun feedFailureMessage(error: Throwable): String {
        val text = error.message.orEmpty().trim()
        val lowered = text.lowercase()
        // Connection, TLS and timeout failures share one generic message; other messages are shown
        // as they are.
        return if (
            "connection closed" in lowered ||
            "handshake" in lowered ||
            "ssl" in lowered ||
            "timeout" in lowered ||
            "eof" in lowered
        ) {
            "暂时无法连接线上服务，请稍后重试"
        } else {
            // A blank or missing message falls back to a fixed text.
            text.ifBlank { "作品加载失败" }
        }
    }

    fun setStatus(text: String) {
        _status.value = text
        // Without a runtime the status changes in memory only and is not saved.
        runtime?.setUiSetting("user_status", text)
    }

    fun updateProfile(
        username: String,
        nickname: String,
        bio: String,
        onDone: (Boolean, String) -> Unit = { _, _ -> },
    ) {
        val appRuntime = runtime ?: return onDone(false, "应用尚未初始化")
        if (!appRuntime.isOnline()) return onDone(false, "请先登录")
        // Input is trimmed before validation, so " alice_01 " is saved as "alice_01"; "ab" fails
        // as too short.
        val normalizedUsername = username.trim()
        if (!normalizedUsername.matches(Regex("^[a-zA-Z0-9_]{3,16}$"))) {
            return onDone(false, "Wovoon 号需为 3–16 位字母、数字或下划线")
        }
        val displayName = nickname.trim()
        val profileBio = bio.trim()
        if (displayName.isBlank()) return onDone(false, "创作者名称不能为空")
        // Lengths are String.length, which counts UTF-16 units, so a character outside the BMP
        // counts as two.
        if (displayName.length > 20) return onDone(false, "昵称需为 1–20 个字符")
        if (profileBio.length > 300) return onDone(false, "个人简介最多 300 个字符")
        val request = profileTextRequests.begin(appRuntime.authStore) ?: return
        viewModelScope.launch {
            runCatching {
                appRuntime.api.updateProfile(
                    normalizedUsername,
                    displayName,
                    profileBio,
                )
            }.onSuccess {
                if (!request.isCurrent(appRuntime.authStore)) return@onSuccess
                applyProfileState(it)
                onDone(true, "资料已保存")
            }.onFailure {
                if (request.isCurrent(appRuntime.authStore)) {
                    onDone(false, it.message ?: "保存失败")
                }
            }
        }
    }

    fun refreshAccountSecurity() {
        val appRuntime = runtime ?: return
        if (!appRuntime.isOnline()) {
            // Offline clears the cached security data so details from a previous session are not
            // shown.
            _accountSecurity.value = null
            _accountSecurityError.value = "请先登录"
            _accountSecurityLoading.value = false
            return
        }
        // Only one security read runs at a time; repeat calls are dropped while loading.
        if (_accountSecurityLoading.value) return
        val request = securityReadRequests.begin(appRuntime.authStore) ?: return
        _accountSecurityLoading.value = true
        _accountSecurityError.value = null
        viewModelScope.launch {
            try {
                val security = appRuntime.api.accountSecurity()
                if (request.isCurrent(appRuntime.authStore)) _accountSecurity.value = security
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                if (request.isCurrent(appRuntime.authStore)) {
                    _accountSecurityError.value = cause.message ?: uiText(R.string.account_security_load_failed)
                }
            } finally {
                releaseBusy(request, appRuntime, _accountSecurityLoading)
            }
        }
    }

    fun loadPasswordCaptcha(onDone: (HumanCaptcha?, String?) -> Unit) {
        val appRuntime = runtime ?: return onDone(null, "应用尚未初始化")
        if (!appRuntime.isOnline()) return onDone(null, "请先登录")
        // Unlike the banner upload, this sets no busy flag; only the request guard drops stale
        // results.
        val request = securityCaptchaRequests.begin(appRuntime.authStore) ?: return
        viewModelScope.launch {
            try {
                val captcha = appRuntime.api.humanCaptcha()
                if (request.isCurrent(appRuntime.authStore)) onDone(captcha, null)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                if (request.isCurrent(appRuntime.authStore)) {
                    onDone(null, cause.message ?: uiText(R.string.account_security_load_failed))
                }
            }
        }
    }

}
