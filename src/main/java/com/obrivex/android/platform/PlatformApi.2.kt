package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Feedback submission, the web-login QR flow (scan, confirm, cancel), response validation
// and session refresh.
class PlatformApi(
    internal val gw: GatewayClient,
    private val authStore: AuthStore,
) : ComplianceApi {
    private val refreshMutex = Mutex()

    suspend fun submitFeedback(
        description: String,
        phone: String,
        qq: String,
        images: List<FeedbackImage>,
    ): String {
        check(authStore.isLoggedIn) { "请先登录后提交反馈" }
        require(images.size <= 5) { "最多上传 5 张图片，请先移除不需要的图片" }
        val response = accountRequest { token ->
            gw.postForm(
                "/api/public/feedback",
                mapOf(
                    "description" to description.trim(),
                    "phone" to phone.trim(),
                    "qq" to qq.trim(),
                    "clientSource" to "MOBILE_APP",
                    "pagePath" to "/app/contact-feedback",
                ),
                gw.auth(token),
                images,
            )
        }
        val id = requireSuccess(response, "反馈提交失败，请稍后重试").data["id"]?.stringValue.orEmpty()
        check(id.isNotBlank()) { "暂未收到反馈回执，请稍后确认" }
        return id
    }

    suspend fun scanWebLogin(
        ticket: QrWebLoginTicket,
    ): QrWebLoginApproval {
        check(authStore.isLoggedIn) { "请先登录 wovoon App" }
        // Taken before the request so a sign-in change during it is caught below. It is also
        // stored in the approval so confirm and cancel can refuse a different account.
        val accountVersion = authStore.accountVersion
        val response = authPost(
            "/api/mobile/auth/qr/sessions/${ticket.id}/scan",
            JsonValue.obj(mapOf("scanToken" to JsonValue.str(ticket.scanToken))),
        )
        val data = requireSuccess(response, "无法核对登录设备").data
        // The signed-in account changed while the request was in flight.
        if (authStore.accountVersion != accountVersion) throw ComplianceFailure("AUTH_SESSION_EXPIRED")
        val status = data["status"]?.stringValue.orEmpty()
        check(status == "SCANNED" || status == "CONFIRMED") { "二维码已失效，请刷新网页后重新扫描" }
        val expiresAtMillis = parseComplianceInstant(data["expiresAt"]?.stringValue.orEmpty())
            ?: throw IllegalStateException("二维码有效期无效，请刷新网页后重新扫描")
        return QrWebLoginApproval(
            ticket = ticket,
            accountVersion = accountVersion,
            sessionStatus = status,
            browserName = data["browserName"]?.stringValue.orEmpty().take(80).ifBlank { "未知浏览器" },
            operatingSystem = data["operatingSystem"]?.stringValue.orEmpty().take(80).ifBlank { "未知系统" },
            networkHint = data["networkHint"]?.stringValue.orEmpty().take(80).ifBlank { "未知网络" },
            expiresAtMillis = expiresAtMillis,
        )
    }

    suspend fun confirmWebLogin(
        approval: QrWebLoginApproval,
    ) {
        check(authStore.isLoggedIn && authStore.accountVersion == approval.accountVersion) { "登录账号已变化，请重新扫描" }
        // Expiry is checked locally so an expired code is rejected without a request.
        check(nowEpochMillis() < approval.expiresAtMillis) { "二维码已过期，请刷新网页后重新扫描" }
        val response = authPost(
            "/api/mobile/auth/qr/sessions/${approval.ticket.id}/confirm",
            JsonValue.obj(mapOf("scanToken" to JsonValue.str(approval.ticket.scanToken))),
        )
        check(
            requireSuccess(response, "确认结果暂未收到，请查看网页或重试").data["status"]?.stringValue == "CONFIRMED",
        ) { "确认结果暂未收到，请查看网页登录状态" }
    }

    suspend fun cancelWebLogin(
        ticket: QrWebLoginTicket,
        accountVersion: Long?,
    ) {
        // A null accountVersion skips the account-change test, so only sign-in is required.
        check(authStore.isLoggedIn && (accountVersion == null || authStore.accountVersion == accountVersion)) { "登录账号已变化，请重新扫描" }
        val response = authPost(
            "/api/mobile/auth/qr/sessions/${ticket.id}/cancel",
            JsonValue.obj(mapOf("scanToken" to JsonValue.str(ticket.scanToken))),
        )
        // A missing flag and false are both treated as not canceled.
        val accepted = requireSuccess(response, "取消结果尚未确认").data["canceled"]?.boolValue
        check(accepted == true) { "取消结果尚未确认" }
    }

    internal fun requireSuccess(response: GwResponse, fallback: String): GwResponse {
        val business = response.code
        // Success needs an HTTP ok, a body "success" that is absent or true, and a business code
        // that is absent or "0". A missing "success" field counts as success.
        if (response.ok && response.body["success"]?.boolValue != false && (business == null || business == "0")) {
            return response
        }
        // Checked before the 404 test, so a suspension is reported even on a 404 response.
        if (business == "ACCOUNT_SUSPENDED") {
            throw AccountSuspendedFailure(accountRestriction(response))
        }
        if (response.status == 404) throw RuntimeException("后端接口暂未开通，请稍后再试")
        // The first present field wins, in this order, and the fallback is used only when none is
        // present.
        val msg = response.body["message"]?.stringValue
            ?: response.body["detail"]?.stringValue
            ?: response.body["error"]?.stringValue
            ?: response.body["title"]?.stringValue
            ?: fallback
        throw RuntimeException(msg)
    }

    private suspend fun refreshSession(): Boolean {
        // Only one refresh runs at a time, and callers that arrive meanwhile wait for the lock.
        return refreshMutex.withLock { refreshSessionLocked() }
    }
}
