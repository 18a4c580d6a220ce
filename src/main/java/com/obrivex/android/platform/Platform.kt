/*
 * Resolves the gateway URL and a per-install device id from a key-value store and packs them into
 * a PlatformConfig. loadPlatformConfig reads the persisted gateway, filters it through
 * selectGateway and writes the result back whenever it differs. On the first load it also creates
 * and stores a binding device id, and later loads reuse that stored id.
 */
package com.obrivex.android.platform

import io.ktor.http.Url
import java.util.Locale
import kotlin.random.Random

const val CLIENT_ID = "wovan-mobile"

val DEFAULT_GATEWAY: String = bundledGatewayUrl().trim().trimEnd('/')

val DEFAULT_WEB_ORIGIN: String = bundledWebOrigin().trim().trimEnd('/')

fun isRestrictedInternalQaBuild(): Boolean = isInternalQaBuild && !isInternalFullQaBuild

fun loadPlatformConfig(store: KeyValueStore, deviceTag: String): PlatformConfig {
    val persistedGateway = store.getString("gateway_url")
    val gateway = selectGateway(
        defaultGateway = DEFAULT_GATEWAY,
        persistedGateway = persistedGateway,
        debug = isDebugBuild,
    )
    // When a persisted gateway is rejected, the default overwrites it in the store, so the next
    // load finds them equal and skips the write.
    if (persistedGateway != gateway) {
        store.putString("gateway_url", gateway)
    }
    return PlatformConfig(
        gatewayUrl = gateway,
        clientId = CLIENT_ID,
        bindingDeviceId = store.getString("binding_device_id") ?: "$deviceTag-${randomHexId()}".also {
            store.putString("binding_device_id", it)
        },
    )
}

// A persisted gateway only replaces the default in debug builds, and only when both point at local hosts.
fun selectGateway(
    defaultGateway: String,
    persistedGateway: String?,
    debug: Boolean,
): String {
    val sanitizedDefault = defaultGateway.trim().trimEnd('/')
    // A null persisted value, or either URL failing to parse, falls back to the default.
    val persistedUrl = persistedGateway?.trim()?.trimEnd('/') ?: return sanitizedDefault
    if (!debug) return sanitizedDefault
    val localDebugHosts = setOf("localhost", "", "10.0.2.2", "[::1]")
    val defaultUrl = runCatching { Url(sanitizedDefault) }.getOrNull() ?: return sanitizedDefault
    val persisted = runCatching { Url(persistedUrl) }.getOrNull() ?: return sanitizedDefault
    if (defaultUrl.protocol.name !in setOf("http", "https")) return sanitizedDefault
    if (persisted.protocol.name !in setOf("http", "https")) return sanitizedDefault
    val defaultHost = defaultUrl.host.lowercase(Locale.ROOT)
    val persistedHost = persisted.host.lowercase(Locale.ROOT)
    return if (defaultHost in localDebugHosts && persistedHost in localDebugHosts) persistedUrl else sanitizedDefault
}

private fun randomHexId(): String {
    val random = Random.Default
    fun part(length: Int): String = (0 until length).joinToString("") { random.nextInt(16).toString(16) }
    // Joins 32 random hex digits into groups of 8-4-4-4-12.
    return "${part(8)}-${part(4)}-${part(4)}-${part(4)}-${part(12)}"
}
