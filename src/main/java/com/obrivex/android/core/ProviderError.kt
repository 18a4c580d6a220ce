package com.obrivex.android.core

/**
 * Provider / 网络层错误。
 */
sealed class ProviderError(message: String) : Exception(message) {
    /** provider 未返回 complete 事件。 */
    object NoResponse : ProviderError("provider 未返回 complete 事件")

    /** HTTP 错误，带状态码与响应体。 */
    class Http(val status: Int, val body: String) : ProviderError("HTTP $status: $body")

    /** 网络错误。 */
    class Network(val msg: String) : ProviderError(msg)

    /** 配置缺失。 */
    class MissingConfig(val msg: String) : ProviderError("缺少配置: $msg")
}
