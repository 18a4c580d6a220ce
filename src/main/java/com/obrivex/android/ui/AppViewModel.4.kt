package com.obrivex.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obrivex.android.platform.AccountBalance
import com.obrivex.android.platform.AccountSecurity
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.HumanCaptcha
import com.obrivex.android.platform.IdentityVerification
import com.obrivex.android.platform.PasswordSmsChallenge
import com.obrivex.android.platform.ProfileMediaUpdateResult
import com.obrivex.android.platform.PublicLegalDocument
import com.obrivex.android.platform.UsageSummary
import com.obrivex.android.platform.UserProfile
import com.obrivex.android.platform.isRestrictedInternalQaBuild
import com.obrivex.android.runtime.AppRuntime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {
    internal var feedEnded: Boolean = false
    internal var homeWorkOpenSequence: Long = 0L
    private var runtime: AppRuntime? = null
    internal var storeFeedSeed: Long = 0L
    private val profileRefreshRequests = AccountRequestGuard()
    private val profileMediaRequests = AccountRequestGuard()
    private val securityActionRequests = AccountRequestGuard()
    private val _profileMediaStage = MutableStateFlow<String?>(null)

    internal val confirmedCreatorSubmission: MutableStateFlow<Pair<String, Boolean>?>
    internal val _profile: MutableStateFlow<UserProfile?>
    val profile: StateFlow<UserProfile?>
    internal val _legalDocuments: MutableStateFlow<Map<String, PublicLegalDocument>>
    val legalDocuments: StateFlow<Map<String, PublicLegalDocument>>
    internal val _legalDocumentLoading: MutableStateFlow<Set<String>>
    val legalDocumentLoading: StateFlow<Set<String>>
    internal val _legalDocumentErrors: MutableStateFlow<Map<String, String>>
    val legalDocumentErrors: StateFlow<Map<String, String>>
    internal val _legalConsent: MutableStateFlow<LegalConsentUiState>
    val legalConsent: StateFlow<LegalConsentUiState>
    internal val _balance: MutableStateFlow<AccountBalance>
    val balance: StateFlow<AccountBalance>
    internal val _usage: MutableStateFlow<UsageSummary>
    val usage: StateFlow<UsageSummary>
    internal val _login: MutableStateFlow<LoginForm>
    val login: StateFlow<LoginForm>
    internal val _contentReportUiState: MutableStateFlow<ContentReportUiState>
    val contentReportUiState: StateFlow<ContentReportUiState>
    internal val _feed: MutableStateFlow<List<AppListing>>
    val feed: StateFlow<List<AppListing>>
    internal val _feedLoading: MutableStateFlow<Boolean>
    val feedLoading: StateFlow<Boolean>
    internal val _feedError: MutableStateFlow<String?>
    val feedError: StateFlow<String?>
    internal var feedPage: Int
    internal val storeFeedPageSize: Int
    internal val maxEmptyStoreFeedPagesToProbe: Int
    internal val maxStoreFeedPagesToProbe: Int
    internal val homeWorkNavigation: HomeWorkNavigationController
    internal val _homeWorkOpenTarget: MutableStateFlow<HomeWorkOpenTarget?>
    val homeWorkOpenTarget: StateFlow<HomeWorkOpenTarget?>
    private val _accountSecurity: MutableStateFlow<AccountSecurity?>
    private val _accountSecurityActionBusy: MutableStateFlow<Boolean>

    fun sendAccountDeletionSms(
        captcha: HumanCaptcha,
        answer: String,
        onDone: (PasswordSmsChallenge?, String?) -> Unit,
    ) {
        val rt = runtime ?: return onDone(null, "应用尚未初始化")
        if (!rt.isOnline()) return onDone(null, "请先登录本人账号")
        runSecurityAction(rt, "注销验证码发送失败", onDone) {
            rt.sendAccountDeletionSms(captcha, answer)
        }
    }

    fun deleteAccount(
        code: String,
        confirmation: String,
        onDone: (Boolean, String?) -> Unit,
    ) {
        val rt = runtime ?: return onDone(false, "应用尚未初始化")
        if (!rt.isOnline()) return onDone(false, "请先登录本人账号")
        // Both checks must pass: the literal DELETE and exactly six digits. Regex.matches needs
        // the whole string to match, so "1234567" fails.
        if (confirmation == "DELETE" && Regex("[0-9]{6}").matches(code)) {
            runSecurityAction(
                rt,
                "无法确认注销结果，请检查账号状态后再试",
                { result, message ->
                    if (result != null) {
                        // Local state is cleared only after the server call returns a non-null
                        // result.
                        logout()
                    }
                    onDone(result != null, message)
                },
            ) {
                rt.deleteAccount(code, confirmation)
            }
            return
        }
        onDone(false, "请填写 6 位注销验证码，并输入 DELETE 确认")
    }

    fun sendPasswordSms(
        captcha: HumanCaptcha,
        captchaAnswer: String,
        onDone: (PasswordSmsChallenge?, String?) -> Unit,
    ) {
        val rt = runtime ?: return onDone(null, "应用尚未初始化")
        if (!rt.isOnline()) return onDone(null, "请先登录")
        if (captchaAnswer.trim().length != 5) {
            onDone(null, "请输入 5 位图形验证码")
            return
        }
        runSecurityAction(rt, "密码验证码发送失败", onDone) {
            rt.sendPasswordSms(captcha, captchaAnswer)
        }
    }

    fun changePassword(
        code: String,
        newPassword: String,
        confirmPassword: String,
        onDone: (Boolean, String?) -> Unit = { _, _ -> },
    ) {
        val rt = runtime ?: return onDone(false, "应用尚未初始化")
        if (!rt.isOnline()) return onDone(false, "请先登录")
        val error = when {
            !Regex("[0-9]{6}").matches(code.trim()) -> "请输入 6 位短信验证码"
            newPassword.length !in 8..72 -> "新密码长度需为 8–72 个字符"
            // Character count and byte count are checked separately because non-ASCII characters
            // take several UTF-8 bytes. Thirty Chinese characters pass the 8..72 length check but
            // encode to 90 bytes, so they are rejected here.
            newPassword.encodeToByteArray().size > 72 -> "新密码 UTF-8 编码后不能超过 72 字节"
            newPassword != confirmPassword -> "两次输入的新密码不一致"
            else -> null
        }
        if (error != null) {
            onDone(false, error)
            return
        }
        runSecurityAction(
            rt,
            "密码修改失败",
            { result, message ->
                if (result != null && result.updated) {
                    // Logout happens before onDone, so the callback already sees the signed-out
                    // state.
                    if (result.reauthenticationRequired) {
                        logout()
                    }
                    onDone(true, if (result.reauthenticationRequired) "密码已更新，请重新登录" else null)
                } else {
                    onDone(false, message ?: "密码暂时没有更新成功，请稍后重试")
                }
            },
        ) {
            rt.changePassword(code, newPassword)
        }
    }

    fun submitIdentity(
        realName: String,
        idNumber: String,
        explicitConsent: Boolean,
        onDone: (IdentityVerification?, String?) -> Unit = { _, _ -> },
    ) {
        val rt = runtime ?: return onDone(null, "应用尚未初始化")
        if (!rt.isOnline()) return onDone(null, "请先登录")
        val name = realName.trim()
        // Uppercasing lets a trailing lowercase x pass the check at 169, which allows seventeen
        // digits followed by a digit or X.
        val id = idNumber.trim().uppercase()
        val error = when {
            name.length !in 2..64 -> "请输入真实姓名"
            !Regex("^\\d{17}[0-9X]$").matches(id) -> "请输入 18 位居民身份证号码"
            !explicitConsent -> "请先同意实名认证说明"
            else -> null
        }
        if (error != null) {
            onDone(null, error)
            return
        }
        runSecurityAction(
            rt,
            "实名认证失败",
            { verification, message ->
                if (verification != null) {
                    // The new verification is applied locally before the refreshes return. If no
                    // security state is loaded yet, the value stays null.
                    _accountSecurity.value = _accountSecurity.value?.copy(identityVerification = verification)
                    refreshAccountSecurity()
                    refreshProfile()
                }
                onDone(verification, message)
            },
        ) {
            rt.submitIdentity(name, id, explicitConsent)
        }
    }

    // Runs one account security request at a time; ignored while another is in progress.
    internal fun <T> runSecurityAction(
        rt: AppRuntime,
        fallback: String,
        onDone: (T?, String?) -> Unit,
        action: suspend () -> T,
    ) {
        // The busy flag is checked before the guard, so a second call while one is running returns
        // without calling onDone. The guard's begin can also refuse, which likewise returns
        // silently.
        if (_accountSecurityActionBusy.value) return
        val request = securityActionRequests.begin(rt.authStore) ?: return
        _accountSecurityActionBusy.value = true
        viewModelScope.launch {
            try {
                // A thrown exception becomes (null, message), using the exception's own message or
                // the fallback text. A normal return gives (value, null).
                val result = runCatching { action() }
                onDone(result.getOrNull(), result.exceptionOrNull()?.let { it.message ?: fallback })
            } finally {
                _accountSecurityActionBusy.value = false
                securityActionRequests.finish(request)
            }
        }
    }

    fun uploadProfileMedia(
        kind: String,
        bytes: ByteArray,
        mime: String,
        onDone: (ProfileMediaUpdateResult?, String?) -> Unit = { _, _ -> },
    ) {
        // The QA build check runs first, so it rejects the upload even before the runtime exists.
        if (isRestrictedInternalQaBuild()) {
            onDone(null, "内部 QA 包已关闭文件上传与发布功能")
            return
        }
        val rt = runtime ?: return onDone(null, "应用尚未初始化")
        if (!rt.isOnline()) return onDone(null, "请先登录")
        // While the profile is pending review, no upload starts.
        if (profile.value?.profileModerationStatus == "PENDING_REVIEW") {
            onDone(null, "资料正在审核，通过后会自动同步，请稍后再更换")
            return
        }
        if (_accountSecurityActionBusy.value) {
            onDone(null, "另一项安全操作正在进行")
            return
        }
        // The busy flag is shared with runSecurityAction, so uploads and security actions never
        // overlap. If the guard refuses, the flag is restored and onDone is not called.
        _accountSecurityActionBusy.value = true
        val owner = profileMediaRequests.begin(rt.authStore)
        if (owner == null) {
            _accountSecurityActionBusy.value = false
            return
        }
        profileRefreshRequests.invalidate()
        _profileMediaStage.value = "正在准备上传"
        viewModelScope.launch {
            var committedRemotely = false
            try {
                val result = rt.commerce.uploadProfileMedia(
                    kind,
                    bytes,
                    mime,
                ) { progress ->
                    if (rt.authStore.ownsAuthScope(owner)) {
                        _profileMediaStage.value = progress.message
                    }
                }
                // This is set once the upload call returns, even with a failed Result. The finally
                // block then refreshes the profile. A thrown exception leaves it false and skips
                // the refresh.
                committedRemotely = true
                // If the auth scope changed during the upload, onDone is skipped. The finally
                // block still releases the guard.
                if (!rt.authStore.ownsAuthScope(owner)) return@launch
                onDone(result.getOrNull(), result.exceptionOrNull()?.publicReason())
            } finally {
                // The busy flag and stage text are reset only for the scope that started the
                // upload. finish runs in every case.
                if (rt.authStore.ownsAuthScope(owner)) {
                    _accountSecurityActionBusy.value = false
                    _profileMediaStage.value = null
                    if (committedRemotely) refreshProfile()
                }
                profileMediaRequests.finish(owner)
            }
        }
    }
}
