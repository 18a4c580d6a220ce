package com.obrivex.android.ui

import java.net.URI

// Accepts only plain https preview-start links on known preview hosts carrying a 64-char hex token fragment.
internal fun validPreviewLaunch(value: String): Boolean = runCatching {
    val u = URI(value)
    // A port of -1 means no explicit port. Any user-info segment is rejected.
    require(isSameRuntimeOrigin(value, value) && u.scheme == "https" && u.port == -1 && u.rawUserInfo == null)
    val host = requireNotNull(u.host)
    // The leading dots stop the bare domains and lookalikes such as "xpreview.studio-a.example"
    // from matching.
    listOf(".preview.studio-a.example", ".preview-dev.studio-a.example", ".preview.studio-b.example", ".preview-dev.studio-b.example")
        .firstOrNull(host::endsWith) ?: throw IllegalArgumentException()
    // The regex must match the whole fragment, so it has to be exactly 64 lowercase hex chars.
    // Parse errors also yield false.
    require(u.rawPath == "/_preview/start" && u.rawQuery == null && u.rawFragment?.let { Regex("[a-f0-9]{64}").matches(it) } == true)
    true
}.getOrDefault(false)
