/*
 * Holds a published legal document's HTML, version and consent requirement, with an optional
 * content hash.
 */
package com.obrivex.android.platform

data class PublicLegalDocument(
    val id: String,
    val documentType: String,
    val title: String,
    val version: String,
    val contentHtml: String,
    val requiresConsent: Boolean,
    val publishedAt: String,
    val contentHash: String = ""
)
