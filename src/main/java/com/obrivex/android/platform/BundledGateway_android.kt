package com.obrivex.android.platform

// Generic release defaults. The system property obrivex.gateway points a run at another server
// (the stand-in server of stubs/ on this machine).
internal fun bundledGatewayUrl(): String = System.getProperty("obrivex.gateway") ?: "https://www.platform.example"

internal fun bundledWebOrigin(): String = System.getProperty("obrivex.gateway") ?: "https://www.platform.example"

internal val isInternalFullQaBuild: Boolean = false

internal val isDebugBuild: Boolean = false

internal val isInternalQaBuild: Boolean = false

internal val isDesignPreviewBuild: Boolean = false

internal fun thirdContestDetailPreview(): String = ""
