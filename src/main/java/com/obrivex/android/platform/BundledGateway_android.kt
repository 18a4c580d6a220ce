package com.obrivex.android.platform

// Generic release defaults. The system property obrivex.gateway points a run at another server
// (the stand-in server of stubs/ on this machine).
internal fun bundledGatewayUrl(): String = System.getProperty("obrivex.gateway") ?: "https://www.platform.example"

internal fun bundledWebOrigin(): String = System.getProperty("obrivex.gateway") ?: "https://www.platform.example"

internal fun isInternalFullQaBuild(): Boolean = false

internal fun isDebugBuild(): Boolean = false

internal fun isInternalQaBuild(): Boolean = false

internal fun isDesignPreviewBuild(): Boolean = false

internal fun thirdContestDetailPreview(): String = ""
