package com.obrivex.android.platform

// Generic release defaults.
internal actual fun bundledGatewayUrl(): String = "https://www.platform.example"

internal actual fun bundledWebOrigin(): String = "https://www.platform.example"

internal actual val isInternalFullQaBuild: Boolean = false

internal actual val isDebugBuild: Boolean = false

internal actual val isInternalQaBuild: Boolean = false

internal actual val isDesignPreviewBuild: Boolean = false

internal actual fun thirdContestDetailPreview(): String = ""
