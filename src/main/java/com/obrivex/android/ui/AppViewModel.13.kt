package com.obrivex.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.PublicLegalDocument
import com.obrivex.android.runtime.AppRuntime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.random.Random

class AppViewModel : ViewModel() {

    private var runtime: AppRuntime? = null

    private val _loggedIn = MutableStateFlow(false)

    internal val _legalDocuments = MutableStateFlow<Map<String, PublicLegalDocument>>(emptyMap())
    internal val _legalDocumentLoading = MutableStateFlow<Set<String>>(emptySet())
    internal val _legalDocumentErrors = MutableStateFlow<Map<String, String>>(emptyMap())
    private val _legalConsent = MutableStateFlow(LegalConsentUiState())

    private val preferenceRequests = AccountRequestGuard()
    private val legalConsentRequests = AccountRequestGuard()

    private val _login = MutableStateFlow(LoginForm())

    internal val _feed = MutableStateFlow<List<AppListing>>(emptyList())

    internal val _feedLoading = MutableStateFlow(false)

    internal val _feedError = MutableStateFlow<String?>(null)
    internal var feedPage = 0
    internal var feedEnded = false

    private val _selectedCategoryId = MutableStateFlow<String?>(null)

    fun refreshAccount() {
        implRefreshAccount()
    }

    internal suspend fun refreshAccountSnapshot(rt: AppRuntime, request: AccountRequestGuard.Request?) {
        implRefreshAccountSnapshot(rt, request)
    }

    internal suspend fun <T> readMyContent(
        rt: AppRuntime,
        key: String,
        target: MutableStateFlow<T>,
        current: () -> Boolean = { true },
        load: suspend () -> T,
    ) {
        implReadMyContent(rt, key, target, current, load)
    }

    /**
     * The type is trimmed and upper-cased first, so " terms " loads "TERMS"; anything outside the
     * five known types is ignored.
     */
    fun loadLegalDocument(type: String, force: Boolean = false) {
        val normalized = type.trim().uppercase()
        if (normalized !in setOf("TERMS", "PRIVACY", "CREATOR", "COMMUNITY", "HELP")) return
        // Without force, a type that is already loaded or being fetched is not requested again, so
        // repeated calls start at most one fetch per type.
        if (!force && (normalized in _legalDocuments.value || normalized in _legalDocumentLoading.value)) return
        val rt = runtime ?: return
        // The loading mark and cleared error are set before launching, so the UI sees the pending
        // state at once.
        _legalDocumentLoading.value += normalized
        _legalDocumentErrors.value -= normalized
        viewModelScope.launch {
            runCatching { rt.api.fetchPublicLegalDocument(normalized) }
                .onSuccess { document ->
                    _legalDocuments.value += (normalized to document)
                    _legalDocumentErrors.value -= normalized
                }
                .onFailure { throwable ->
                    _legalDocumentErrors.value += (normalized to (throwable.message ?: "正式文本加载失败"))
                }
            // The type leaves the loading set after either outcome, so a failed type can be
            // retried.
            _legalDocumentLoading.value -= normalized
        }
    }

    fun updateAccountPreferences(
        personalizedRecommendations: Boolean,
        directMessagePolicy: String,
        onDone: (Boolean, String) -> Unit = { _, _ -> },
    ) {
        val rt = runtime ?: run {
            onDone(false, "应用尚未初始化")
            return
        }
        if (!rt.isOnline()) {
            onDone(false, "请先登录后再修改账号偏好")
            return
        }
        // A null from begin ends the call without invoking onDone.
        val request = preferenceRequests.begin(rt.authStore) ?: return
        viewModelScope.launch {
            val snapshot = runCatching {
                rt.api.updateMe(
                    MeUpdateRequest(
                        personalizedRecommendations = personalizedRecommendations,
                        directMessagePolicy = directMessagePolicy,
                    ),
                    request.token,
                )
            }.getOrNull()
            // A response is applied only if the auth store still matches the state captured by
            // begin; otherwise it is dropped and onDone is not called.
            if (!request.matches(rt.authStore)) return@launch
            if (snapshot != null) {
                applyAccountSnapshot(rt, snapshot)
                onDone(true, "账号偏好已保存")
            } else {
                onDone(false, "账号偏好保存失败，请稍后再试")
            }
        }
    }

    fun refreshLegalConsentStatus() {
        val rt = runtime ?: return
        if (!_loggedIn.value && !_login.value.needsLegalConsent) return
        // Skipped while a login, check or submit is in progress, so only one consent request runs
        // at a time.
        if (_login.value.busy || _legalConsent.value.checking || _legalConsent.value.submitting) return

        val request = legalConsentRequests.begin(rt.authStore) ?: return
        _legalConsent.value = _legalConsent.value.copy(checking = true, message = null)
        viewModelScope.launch {
            try {
                val status = rt.api.fetchLegalConsentStatus(request.token ?: return@launch)
                if (!request.matches(rt.authStore)) return@launch
                applyLegalConsentStatus(status)
            } catch (error: Throwable) {
                if (!request.matches(rt.authStore)) return@launch
                            _legalConsent.update {
                                it.copy(
                                    checking = false,
                                    message = "正式条款状态刷新失败：${error.message ?: "请稍后再试"}",
                                )
                            }
            }
        }
    }

    fun acceptRequiredLegalConsents() {
        val rt = runtime ?: return
        // Blank ids are dropped; with none left, nothing is submitted.
        val documentIds = _legalConsent.value.missing.map { it.id }.filter { it.isNotBlank() }
        if ((!_loggedIn.value && !_login.value.needsLegalConsent) || documentIds.isEmpty()) return
        if (_legalConsent.value.checking || _legalConsent.value.submitting || _login.value.busy) return

        val request = legalConsentRequests.begin(rt.authStore) ?: return
        _legalConsent.value = _legalConsent.value.copy(submitting = true, message = null)
        viewModelScope.launch {
            try {
                val status = rt.api.acceptLegalConsents(
                    documentIds = documentIds,
                    accessToken = request.token ?: return@launch,
                )
                if (!request.matches(rt.authStore)) return@launch
                applyLegalConsentStatus(status)
                // When the returned status still reports a blocking consent, the session is
                // re-read from the auth store and reapplied.
                if (status.hasBlockingConsent) {
                    try {
                        applyAuthenticatedSession(rt, rt.authStore.read())
                    } catch (error: Throwable) {
                        if (!request.matches(rt.authStore)) return@launch
                        if (isUnauthorizedAuthFailure(error)) {
                            applyAuthFailure(error)
                            rt.notifyAuthRequired("登录已失效，请重新登录后继续使用。")
                            return@launch
                        }
                        // The whole state is replaced, clearing both busy flags and taking the
                        // missing terms from the returned status.
                        _legalConsent.value = LegalConsentUiState(
                            checking = false,
                            submitting = false,
                            ready = false,
                            missing = status.missing.terms(),
                            message = "正式条款已同意；账号状态刷新失败：${error.message ?: "请稍后再试"}",
                        )
                    }
                }
            } catch (error: Throwable) {
                if (!request.matches(rt.authStore)) return@launch
                // An unauthorized failure of the accept call itself applies the auth failure
                // without the re-login notice used above.
                if (isUnauthorizedAuthFailure(error)) {
                    applyAuthFailure(error)
                    return@launch
                }
                            _legalConsent.update {
                                it.copy(
                                    submitting = false,
                                    message = "正式条款保存失败：${error.message ?: "请稍后再试"}",
                                )
                            }
            }
        }
    }

    fun refreshFeed() {
        // Local preview mode fills the feed synchronously and marks it ended on page 1, so no
        // further pages are requested.
        if (localPreviewContentEnabled()) {
            val categoryId = _selectedCategoryId.value
            _feed.value = if (!categoryId.isNullOrBlank()) {
                // The selected category matches either code or name; when nothing matches, the
                // full local list is shown instead of an empty feed.
                val filtered = localData.listings.filter { it.categoryCode == categoryId || it.categoryName == categoryId }
                filtered.ifEmpty { localData.listings }
            } else {
                localData.listings
            }
            _feedError.value = null
            _feedLoading.value = false
            feedPage = 1
            feedEnded = true
            return
        }
        val rt = runtime ?: return
        viewModelScope.launch {
            _feedLoading.value = true
            _feedError.value = null
            // 商店页刷新时生成新的非负随机种子。
            storeFeedSeed = Random.nextLong().coerceAtLeast(0L)
            runCatching {
                loadStoreFeedWindow(rt, 1)
            }.onSuccess { feedWindow ->
                if (feedWindow.items.isEmpty() && localPreviewContentEnabled()) {
                    applyLocalPreviewContent(includeCreator = false)
                } else {
                    feedPage = feedWindow.page
                    feedEnded = feedWindow.exhausted
                    _feed.value = feedWindow.items
                    hydrateAuthorNicknames(feedWindow.items)
                }
            }.onFailure { error ->
                if (localPreviewContentEnabled()) {
                    applyLocalPreviewContent(includeCreator = false)
                } else {
                    _feedError.value = feedFailureMessage(error)
                }
            }
            _feedLoading.value = false
        }
    }

}
