/*
 * Checks that a newline-separated receipt names the default gateway and both legal documents with
 * 64-lowercase-hex fields, and fetches both documents concurrently.
 */
package com.obrivex.android.platform

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Needs exactly nine non-blank lines; null or empty input yields false.
 */
internal fun isPublishedPolicyReceipt(receipt: String?): Boolean {
    val fields = receipt?.split('\n').orEmpty()
    return fields.size == 9 &&
        fields[0] == DEFAULT_GATEWAY.trimEnd('/') &&
        fields[1] == "PRIVACY" &&
        fields[5] == "TERMS" &&
        fields.all(String::isNotBlank) &&
        fields[4].matches(Regex("[0-9a-f]{64}")) &&
        fields[8].matches(Regex("[0-9a-f]{64}"))
}

internal suspend fun readStartupPolicies(): StartupPolicies = coroutineScope {
    val privacy = async { readPublishedLegalDocument("PRIVACY") }
    val terms = async { readPublishedLegalDocument("TERMS") }
    StartupPolicies(privacy = privacy.await(), terms = terms.await())
}
