/*
 * Turns gateway JSON for play compliance into checked models: the run session that opens a work,
 * the identity and age status, and the heartbeat. It also maps failure codes to user messages.
 * requireComplianceSuccess runs first on a raw GwResponse and hands its data object to one of the
 * parse functions. The parse functions read fields through the shared JsonValue helpers and throw
 * (error or require) on any missing, malformed or inconsistent field, so callers get a whole model
 * or an exception.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import io.ktor.http.Url
import java.util.Locale

const val PLAY_SESSION_QUERY = "wovoon_play_session"

/**
 * Resolves the launch URL through absoluteUrl and checks that it belongs to this play session. It
 * then appends the orientation and capability hints to the URL fragment, so those hints are never
 * part of the check.
 */
fun parseComplianceRunSession(value: JsonValue, absoluteUrl: (String) -> String = { it }): ComplianceRunSession {
    // The first non-blank of the four keys wins, in list order.
    val launchUrl = listOf("launchUrl", "launch_url", "iframeUrl", "iframe_url")
        .firstNotNullOfOrNull { value[it]?.stringValue?.takeIf(String::isNotBlank) }
        ?: error("缺少防沉迷运行入口")
    val sessionId = value.requiredText("playSessionId")
    val launchUrlText = absoluteUrl(launchUrl)
    require(hasMatchingRunBootstrap(launchUrlText, sessionId, value)) { "防沉迷运行入口与会话不匹配" }
    val runtimeCapabilities = (
        value["runtimeCapabilities"]
            ?: value["runtime_capabilities"]
    )?.arrayValue.orEmpty()
        .mapNotNull { it.stringValue?.lowercase(Locale.ROOT) }
        .filter { it in setOf("webgpu", "wasm-threads", "gamepad") }
        .distinct()
    // Despite its name, this holds the requested orientation; a blank or missing value becomes
    // null and adds nothing to the URL.
    val runUrl = (
        value["mobileOrientation"]
            ?: value["mobile_orientation"]
    )?.stringValue?.trim()?.lowercase(Locale.ROOT).takeIf { !it.isNullOrBlank() }
    if (runUrl != null && runUrl !in setOf("auto", "portrait", "landscape")) {
        throw IllegalArgumentException("作品运行方向无效，请重新打开作品")
    }
    val runUrlWithOrientation = runUrl?.let { orientation ->
        launchUrlText +
            (if (launchUrlText.contains('#')) "&" else "#") +
            "wovoon_mobile_orientation=" +
            orientation
    } ?: launchUrlText
    // Continuing the example, capabilities ["WebGPU","gamepad","webgpu"] reduce to
    // "webgpu,gamepad" and are appended after "&". Unknown names were dropped earlier, and order
    // follows the input.
    val runUrlWithCapabilities = if (runtimeCapabilities.isNotEmpty()) {
        runUrlWithOrientation +
            (if (runUrlWithOrientation.contains('#')) "&" else "#") +
            "wovoon_runtime_capabilities=" +
            runtimeCapabilities.joinToString(",")
    } else {
        runUrlWithOrientation
    }
    // The expiry must parse as an instant. Server time is optional but must parse when present.
    // Both are kept as text.
    val expiresAt = value.requiredText("playExpiresAt")
    require(parseComplianceInstant(expiresAt) != null)
    val serverTime = value["playServerTime"]
        ?.stringValue
    if (serverTime != null) require(parseComplianceInstant(serverTime) != null)
    return ComplianceRunSession(
        launchUrl = runUrlWithCapabilities,
        playSessionId = sessionId,
        playExpiresAt = expiresAt,
        playRemainingSeconds = value.complianceSeconds("playRemainingSeconds"),
        playServerTime = serverTime,
    )
}

/**
 * Passes when the query holds exactly one session parameter equal to the session id. Otherwise it
 * needs a non-blank ticket in the JSON matching the single ticket entry in the URL fragment. If an
 * app id is given, it must also match the single app-id entry in the fragment.
 */
private fun hasMatchingRunBootstrap(launchUrl: String, playSessionId: String, value: JsonValue): Boolean {
    val sessionValues = Url(launchUrl).parameters.getAll(PLAY_SESSION_QUERY) ?: emptyList()
    if (sessionValues == listOf(playSessionId)) return true
    val ticket = value["ticket"]?.stringValue?.takeIf(String::isNotBlank) ?: return false
    val fragment = launchUrl.substringAfter('#', "")
    // Fragment entries with a blank key or blank value are dropped, so "a=&=b&c=d" yields only c
    // to d.
    val fragmentValues = fragment.split('&').mapNotNull { entry ->
        val key = entry.substringBefore('=', "")
        val value = entry.substringAfter('=', "")
        if (key.isBlank() || value.isBlank()) null else key to value
    }
    val ticketValues = fragmentValues.filter { it.first == "wovoon_ticket" }.map(Pair<String, String>::second)
    // Two ticket entries fail even when both match, because the list must equal exactly one
    // element.
    if (ticketValues != listOf(ticket)) return false
    val appId = value["appId"]?.stringValue ?: value["app_id"]?.stringValue
    val appValues = fragmentValues.filter { it.first == "wovoon_app_id" }.map(Pair<String, String>::second)
    return appId.isNullOrBlank() || appValues == listOf(appId)
}

/**
 * Any code not listed here, including an empty one, gets the generic retry message.
 */
fun complianceFailureMessage(code: String): String = when (code) {
    "IDENTITY_INVALID" -> "实名信息未通过核验，请核对填写的信息；如已认证，请先重新查询状态"
    "IDENTITY_PENDING" -> "实名认证正在处理，请稍后重新查询"
    "IDENTITY_UNAVAILABLE" -> "暂时无法读取账号实名记录，请稍后重新查询，无需重复提交实名信息"
    "IDENTITY_ALREADY_BOUND" -> "该实名信息已绑定其他账号。请核对当前登录账号并联系平台核查，无需重复提交实名信息"
    "IDENTITY_CONFLICT" -> "账号实名记录不一致，请联系平台核查，无需重复提交实名信息"
    "IDENTITY_IMMUTABLE" -> "当前账号已有实名认证记录，不可重复更换，请刷新实名状态"
    "REAL_NAME_REQUIRED" -> "请先完成实名认证"
    "PLAY_QUOTA_EXHAUSTED" -> "可用游戏时长已用完，请休息并查看下次开放时间"
    "PLAY_TIME_RESTRICTED" -> "当前不在允许的游戏时段，请查看健康游戏状态"
    "PLAY_SESSION_ACTIVE" -> "已有游戏会话正在运行，请先关闭其他设备或等待会话到期"
    "PLAY_SESSION_EXPIRED" -> "游戏会话已到期，请重新核验后进入"
    "PLAY_POLICY_CHANGED" -> "年龄保护规则已更新，请重新进入作品以应用新规则"
    "PLAY_SESSION_INVALID" -> "游戏会话已失效，请重新开始"
    "AUTH_SESSION_EXPIRED" -> "登录状态已变化，请重新登录后开始游玩"
    "TOO_MANY_REQUESTS" -> "操作过于频繁，请稍后重试"
    "AGE_POLICY_UNAVAILABLE" -> "年龄保护规则暂时不可用，请稍后重试"
    "SERVICE_UNAVAILABLE" -> "服务暂时不可用，请稍后重试"
    "IDENTITY_SERVICE_UNAVAILABLE" -> "实名核验服务暂不可用，请稍后重试"
    else -> "本次操作未完成，请稍后重试"
}

/**
 * Throws ComplianceFailure unless both the HTTP status and the body code report success, then
 * returns the body's data field, which must be a JSON object.
 */
fun requireComplianceSuccess(response: GwResponse): JsonValue {
    val code = response.body["code"]
    // A missing code counts as success; otherwise it must be "0" or the number 0.
    val succeeded = code == null || code.stringValue == "0" || (code as? JsonValue.Num)?.value == 0.0
    if (!response.ok || !succeeded) {
        // The reason comes from the body code as text, else from data.reasonCode, else empty.
        val semanticCode = code?.stringValue ?: response.data["reasonCode"]?.stringValue.orEmpty()
        val compliancePrefix = semanticCode.startsWith("IDENTITY_") || semanticCode.startsWith("PLAY_") ||
            semanticCode.startsWith("REAL_NAME_")
        throw ComplianceFailure(
            reasonCode = when {
                compliancePrefix -> semanticCode
                response.status == 429 -> "TOO_MANY_REQUESTS"
                response.status >= 500 -> "SERVICE_UNAVAILABLE"
                else -> semanticCode
            },
        )
    }
    return response.body["data"]?.takeIf { it.objectValue != null } ?: error("合规响应格式异常")
}

private fun JsonValue.requiredText(name: String): String =
    (this[name] as? JsonValue.Str)?.value?.takeIf { it.isNotBlank() } ?: error("合规响应格式异常")

private fun JsonValue.requiredBoolean(name: String): Boolean =
    (this[name] as? JsonValue.Bool)?.value ?: error("合规响应格式异常")

/**
 * Accepts only whole, non-negative numbers up to 2^53−1, the largest integer a double holds
 * exactly, so toLong never rounds.
 */
fun JsonValue.complianceNumber(key: String): Long {
    val number = (this[key] as? JsonValue.Num)?.value ?: error("合规响应格式异常")
    require(number.isFinite() && number >= 0 && number <= 9_007_199_254_740_991.0 && number % 1.0 == 0.0)
    return number.toLong()
}

/**
 * -1 is the only negative value that passes. Any other value goes through complianceNumber's
 * checks.
 */
fun JsonValue.complianceSeconds(key: String): Long {
    val value = this[key] as? JsonValue.Num
    return if (value?.value == -1.0) -1L else complianceNumber(key)
}

/**
 * A missing key and an explicit JSON null both give null; any other value must pass the stricter
 * check.
 */
private fun JsonValue.optionalNumber(name: String): Long? =
    if (this[name] == null || this[name] == JsonValue.Null) null else complianceNumber(name)

private fun JsonValue.optionalText(name: String): String? =
    if (this[name] == null || this[name] == JsonValue.Null) null else requiredText(name)

/**
 * Validates the status fields against each other, not just one by one, before building
 * ComplianceStatus.
 */
fun parseComplianceStatus(value: JsonValue): ComplianceStatus {
    val rawAgeRules = value["ageRules"].takeIf { it != null && it != JsonValue.Null }
    val hasAgePolicy = value["agePolicyRevision"] != null && value["agePolicyRevision"] != JsonValue.Null
    // Age rules and a policy revision must come together. Without both, the defaults of
    // ComplianceAgeRules() and revision 0 are used.
    require((rawAgeRules != null) == hasAgePolicy)
    val ageRules = when {
        rawAgeRules == null -> ComplianceAgeRules()
        rawAgeRules.objectValue == null -> throw IllegalArgumentException("Failed requirement.")
        else -> ComplianceAgeRules(
            minorAgeLimit = rawAgeRules.ageField("minorAgeLimit"),
            guardianConsentBelowAge = rawAgeRules.ageField("guardianConsentBelowAge"),
            guardianMinimumAge = rawAgeRules.ageField("guardianMinimumAge"),
            paidFromAge = rawAgeRules.ageField("paidFromAge"),
            higherPaymentAge = rawAgeRules.ageField("higherPaymentAge"),
        )
    }
    val agePolicyRevision = if (hasAgePolicy) value.complianceNumber("agePolicyRevision") else 0L
    // valueOf throws on any identity status text that is not an enum constant.
    val status = ComplianceIdentityStatus.valueOf(value.requiredText("identityStatus"))
    val age = value.optionalNumber("age")?.also { require(it <= 150) }?.toInt()
    val minor = value.requiredBoolean("minor")
    val playAllowed = value.requiredBoolean("playAllowed")
    // With minorAgeLimit 18, a verified age of 17 must arrive with minor true, and 18 with minor
    // false.
    if (status == ComplianceIdentityStatus.VERIFIED) require(age != null && minor == (age < ageRules.minorAgeLimit))
    if (playAllowed) require(status == ComplianceIdentityStatus.VERIFIED)
    val serverTime = value.requiredText("serverTime")
    require(parseComplianceInstant(serverTime) != null)
    val nextAllowedAt = value.optionalText("nextAllowedAt")
    if (nextAllowedAt != null) require(parseComplianceInstant(nextAllowedAt) != null)
    val remainingSeconds = value.complianceSeconds("remainingSeconds")
    // The -1 remaining-time value is accepted only for a verified, non-minor account with a known
    // age.
    if (remainingSeconds < 0L) {
        require(status == ComplianceIdentityStatus.VERIFIED && age != null && !minor)
    }
    // The message has runs of 15–18 digits, optionally followed by one more digit or X, replaced.
    // Masked name and number fields are kept only if they contain an ASCII or full-width asterisk;
    // otherwise they become null.
    return ComplianceStatus(
        identityStatus = status,
        age = age,
        minor = minor,
        playAllowed = playAllowed,
        reasonCode = value.requiredText("reasonCode"),
        message = value["message"]?.stringValue.orEmpty().replace(Regex("[0-9]{15,18}[0-9Xx]?"), "[已隐藏]"),
        serverTime = serverTime,
        nextAllowedAt = nextAllowedAt,
        remainingSeconds = remainingSeconds,
        singleChargeLimitCents = value.optionalNumber("singleChargeLimitCents"),
        monthlyChargeLimitCents = value.optionalNumber("monthlyChargeLimitCents"),
        monthlySpentCents = value.complianceNumber("monthlySpentCents"),
        agreementVersion = value.requiredText("agreementVersion"),
        realNameMasked = value.optionalText("realNameMasked")?.takeIf { it.contains('*') || it.contains('＊') },
        identityNumberMasked = value.optionalText("identityNumberMasked")?.takeIf { it.contains('*') || it.contains('＊') },
        agePolicyRevision = agePolicyRevision,
        ageRules = ageRules,
    )
}

/**
 * Each age rule must be a whole number from 1 to 100.
 */
private fun JsonValue.ageField(name: String): Int = complianceNumber(name).also {
    require(it in 1..100)
}.toInt()

/**
 * Both timestamps must parse as instants; the check runs after construction, so a bad value throws
 * instead of returning the object.
 */
fun parseComplianceHeartbeat(value: JsonValue): ComplianceHeartbeat = ComplianceHeartbeat(
    sessionId = value.requiredText("sessionId"),
    expiresAt = value.requiredText("expiresAt"),
    remainingSeconds = value.complianceSeconds("remainingSeconds"),
    serverTime = value.requiredText("serverTime"),
).also {
    require(parseComplianceInstant(it.expiresAt) != null && parseComplianceInstant(it.serverTime) != null)
}
