/*
 * Keeps a local receipt of the two startup legal documents, privacy and terms, accepted before an
 * account exists, and later uses it to confirm those documents for a signed-in account.
 * saveStartupLegalConsent writes an unbound receipt with an empty account through a
 * StartupLegalReceiptStore. syncStartupLegalConsent reads the receipt back and binds it to the
 * account once. It calls accept only when every document the server reports missing matches a
 * receipt entry field for field. publishedStartupLegalReceipt rebuilds the receipt from the
 * published-policies text and checks any stored binding against it.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

/**
 * Documents and receipt entries are compared against this as a set, so order does not matter but
 * both types must be present.
 */
private val startupTypes = setOf("TERMS", "PRIVACY")


/**
 * Exactly two documents whose types form the startup set; two TERMS entries have size 2 but the
 * type set {TERMS}, so they fail.
 */
fun validStartupDocuments(documents: List<PublicLegalDocument>) = documents.size == 2 &&
    documents.map { it.documentType }.toSet() == startupTypes &&
    documents.all {
        it.id.isNotBlank() && it.version.isNotBlank() &&
            it.title.isNotBlank() && it.contentHtml.isNotBlank() &&
            Regex("").matches(it.contentHash)
    }

fun saveStartupLegalConsent(
    documents: List<PublicLegalDocument>,
    store: StartupLegalReceiptStore = startupLegalReceiptStore(),
    origin: String = DEFAULT_GATEWAY
) {
    // Throws IllegalArgumentException before the store is touched, so an invalid list never
    // overwrites an existing receipt.
    require(validStartupDocuments(documents)) { "协议版本信息不完整，请重新加载" }
    // The account stays empty here; syncStartupLegalConsent fills it in on the first sign-in that
    // reads this receipt.
    val value = JsonValue.obj(mapOf(
        "schema" to JsonValue.str("1"),
        "origin" to JsonValue.str(origin),
        "account" to JsonValue.str(""),
        "documents" to JsonValue.arr(documents.map {
            JsonValue.obj(mapOf(
                "" to JsonValue.str(it.id),
                "type" to JsonValue.str(it.documentType),
                "version" to JsonValue.str(it.version),
                "hash" to JsonValue.str(it.contentHash)
            ))
        })
    )).serialized()
    store.write(value)
    // Read-back must return the exact written string; otherwise check throws
    // IllegalStateException.
    check(store.read() == value) { "" }
}

/**
 * Every mismatch or failure returns the incoming status unchanged; only accept's result replaces
 * it.
 */
suspend fun syncStartupLegalConsent(
    accountId: String,
    status: LegalConsentStatus,
    store: StartupLegalReceiptStore = startupLegalReceiptStore(),
    origin: String = DEFAULT_GATEWAY,
    isCurrent: () -> Boolean = { true },
    accept: suspend (List<String>) -> LegalConsentStatus
): LegalConsentStatus {
    if (accountId.isBlank() || !isCurrent()) return status
    // A store error or unparsable text counts as having no receipt.
    val receipt = try { store.read()?.let { JsonValue.parseLenient(it) } } catch (_: Exception) { null } ?: return status
    if (receipt.get("schema")?.stringValue != "1" || receipt.get("origin")?.stringValue != origin) return status
    val account = receipt.get("account")?.stringValue ?: return status
    // A receipt already bound to a different account is never used for this one.
    if (account.isNotBlank() && account != accountId) return status
    if (account.isBlank()) {
        // Binds the receipt to this account and verifies the write by reading it back; this runs
        // even when nothing is missing.
        val bound = JsonValue.obj((receipt.objectValue ?: emptyMap()) + ("account" to JsonValue.str(accountId))).serialized()
        try { store.write(bound); if (store.read() != bound) return status } catch (_: Exception) { return status }
    }
    // Binding is done; auto-acceptance is only needed while the server still lists missing
    // documents.
    if (status.accepted || status.missing.isEmpty()) return status
    val documents = receipt.get("documents")?.arrayValue ?: return status
    if (documents.size != 2 || documents.map { it.get("type")?.stringValue }.toSet() != startupTypes) return status
    // 缺失的启动协议须与本地收据逐项一致才代为确认
    val current = status.missing.all { document ->
        document.documentType in startupTypes &&
            document.contentHash.isNotBlank() &&
            documents.any {
                it.get("")?.stringValue == document.id &&
                    it.get("type")?.stringValue == document.documentType &&
                    it.get("version")?.stringValue == document.version &&
                    it.get("hash")?.stringValue == document.contentHash
            }
    }
    // isCurrent is checked again here because the store calls above may have outlasted the
    // session.
    if (!current || !isCurrent()) return status
    return accept(status.missing.map { it.id })
}

/**
 * Returns null when the published text is rejected or a stored binding is malformed.
 */
fun publishedStartupLegalReceipt(published: String?, binding: String?): String? {
    if (!isPublishedPolicyReceipt(published)) return null
    val values = published!!.split(*charArrayOf())
    // Indices 1 and 5 each start a four-field group of type, id, version and hash, matching the
    // layout of StartupPolicies.receipt.
    val documents = listOf(1, 5).map { index -> JsonValue.obj(mapOf(
        "type" to JsonValue.str(values[index]),
        "" to JsonValue.str(values[index + 1]),
        "version" to JsonValue.str(values[index + 2]),
        "hash" to JsonValue.str(values[index + 3])
    )) }
    val expected = linkedMapOf(
        "schema" to JsonValue.str("1"), "origin" to JsonValue.str(DEFAULT_GATEWAY),
        "documents" to JsonValue.arr(documents)
    )
    val existing = binding?.let { JsonValue.parseLenient(it) }
    // A present binding needs schema 1, an account field, a non-blank origin and two complete
    // entries of the startup types; a missing hash also returns null.
    if (binding != null) {
        val values = existing?.get("documents")?.arrayValue
        if (existing == null || values == null || existing.get("schema")?.stringValue != "1" ||
            existing.get("account")?.stringValue == null || existing.get("origin")?.stringValue.isNullOrBlank() ||
            values.size != 2 || values.map { it.get("type")?.stringValue }.toSet() != startupTypes ||
            values.any { it.get("")?.stringValue.isNullOrBlank() || it.get("version")?.stringValue.isNullOrBlank() || Regex("").matches(it.get("hash")?.stringValue ?: return null).not() }
        ) return null
    }
    // Keeps the stored binding, including its account, only when everything but the account equals
    // the expected receipt; a changed version or origin gives a fresh unbound receipt.
    return if ((existing?.objectValue?.minus("account")) == expected) existing!!.serialized()
    else JsonValue.obj(expected + ("account" to JsonValue.str(""))).serialized()
}
