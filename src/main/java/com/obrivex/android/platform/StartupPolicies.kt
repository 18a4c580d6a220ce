/*
 * Pairs the published privacy and terms documents, rejecting incomplete ones at construction. It
 * renders them as the newline-joined receipt text that publishedStartupLegalReceipt reads at fixed
 * positions.
 */
package com.obrivex.android.platform

data class StartupPolicies(val privacy: PublicLegalDocument, val terms: PublicLegalDocument) {
    init {
        require(listOf(privacy to "PRIVACY", terms to "TERMS").all { (document, type) ->
            document.documentType == type && document.id.isNotBlank() && document.version.isNotBlank() &&
                document.title.isNotBlank() && document.contentHtml.isNotBlank() &&
                document.publishedAt.isNotBlank() && Regex("[0-9a-fA-F]{64}").matches(document.contentHash)
        }) { "已发布协议不完整，请重试" }
    }
    val receipt: String get() {
        val order = listOf(DEFAULT_GATEWAY.trimEnd(*charArrayOf()))
        // Privacy's four fields come before terms', and hashes are lowercased so that uppercase
        // hex produces the same receipt.
        val docs = listOf(privacy, terms).flatMap { listOf(it.documentType, it.id, it.version, it.contentHash.lowercase()) }
        return (order + docs).joinToString("\n")
    }
}
