/*
 * Returns true only when a path matches a listed creator-service route and uses that route's
 * permitted HTTP method.
 */
package com.obrivex.android.platform

fun isCreatorServiceActionAllowed(path: String, method: String): Boolean {
    if (path in setOf(
            "/api/developer/earnings/wechat/authorization",
            "/api/developer/earnings/wechat/authorization/exchange",
            "/api/developer/earnings/wechat/binding-confirm"
        )
    ) {
        return method == "POST"
    }
    // Payout IDs must be exactly 36 hex-or-dash characters, as in a UUID.
    if (Regex("/api/developer/earnings/wechat/payouts/[a-fA-F0-9-]{36}/(query|confirmation)").matches(path)) {
        return method == "POST"
    }
    if (path == "/api/developer/tokens") return method == "POST"
    // Any token ID path allows only DELETE, so GET or PUT there returns false.
    if (Regex("/api/developer/tokens/[a-zA-Z0-9-]+").matches(path)) return method == "DELETE"
    // Names must start with a lowercase letter and be 2 to 32 characters long, for example
    // user_logs.
    val match = Regex(
        "/api/cloud/manage/[a-zA-Z0-9-]+/(collections|functions)/([a-z][a-z0-9_]{1,31})(/test)?",
    ).matchEntire(path) ?: return false
    // A trailing "/test" only allows POST on functions; otherwise the resource may be updated or deleted.
    return if (match.groupValues[3].isNotEmpty()) {
        match.groupValues[1] == "functions" && method == "POST"
    } else {
        method in setOf("PUT", "DELETE")
    }
}
