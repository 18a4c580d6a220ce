package com.obrivex.android.provider

/**
 * Provider 连接配置（纯值类型）。
 *
 * [apiKeyProvider] 是延迟取密钥钩子，非空且返回非空串时其结果优先于 [apiKey]；
 * 为 null 时 [effectiveKey] 回退 [apiKey]。
 */
data class ProviderConfig(
    val providerName: String,
    val apiKey: String,
    val baseUrl: String,
    val model: String,
    val extraHeaders: Map<String, String> = emptyMap(),
    val apiKeyProvider: (() -> String)? = null,
) {
    /** 实际生效的 key：钩子结果非空时优先，否则静态 [apiKey]。 */
    val effectiveKey: String get() = apiKeyProvider?.invoke().orEmpty().ifEmpty { null } ?: apiKey
}
