/*
 * Converts JSON payloads into AccountSecurity and IdentityVerification, reading each field under
 * several accepted key names in order and falling back to empty text or false.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

fun parseAccountSecurityPayload(value: JsonValue): AccountSecurity {
    // Identity is parsed only when it is present as a JSON object; an explicit null or a
    // non-object gives null.
    val identity = value.get("identity")
        ?.takeIf { it != JsonValue.Null && it.objectValue != null }
        ?.let(::parseIdentityVerificationPayload)

    return AccountSecurity(
        maskedPhone = value.wireText("phone"),
        hasPassword = value.wireBoolean("hasPassword", "has_password"),
        passwordUpdatedAt = value.wireText("passwordUpdatedAt", "password_updated_at"),
        identity = identity,
        moderationMode = value.wireText("moderationMode", "moderation_mode"),
    )
}

fun parseIdentityVerificationPayload(value: JsonValue): IdentityVerification {
    return IdentityVerification(
        id = value.wireText("id"),
        realNameMasked = value.wireText("maskedLegalName", "realNameMasked", "real_name_masked"),
        idNumberMasked = value.wireText("maskedIdentityNumber", "idNumberMasked", "id_number_masked"),
        status = value.wireText("status"),
        provider = value.wireText("provider").ifBlank { "阿里云姓名与身份证号二要素核验" },
        submittedAt = value.wireText("createdAt", "submittedAt", "submitted_at"),
        reviewedAt = value.wireText("decidedAt", "reviewedAt", "reviewed_at"),
        rejectReason = value.wireText("reviewerNote", "rejectReason", "reject_reason"),
    )
}

/**
 * Takes the first listed key that holds a string or an integer, with integers as decimal text (42
 * gives "42"); otherwise the result is empty.
 */
private fun JsonValue.wireText(vararg names: String): String = names.firstNotNullOfOrNull { name ->
    get(name)?.let { it.stringValue ?: it.intValue?.toString() }
}.orEmpty()

/**
 * Nonzero integers read as true and zero as false; keys holding neither kind are skipped.
 */
private fun JsonValue.wireBoolean(vararg names: String): Boolean = names.firstNotNullOfOrNull { name ->
    get(name)?.let { it.boolValue ?: it.intValue?.let { numeric -> numeric != 0L } }
} ?: false
