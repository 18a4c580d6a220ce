/*
 * Declares suspending calls for compliance status, identity submission and a run session's issue,
 * heartbeat and close; runtimePurchase throws IllegalStateException unless an implementation
 * overrides it.
 */
package com.obrivex.android.platform

/** 合规和支付协议。 */
interface ComplianceApi {
    suspend fun complianceStatus(): ComplianceStatus
    suspend fun submitComplianceIdentity(input: ComplianceIdentityInput): ComplianceStatus
    suspend fun issueRunSession(id: String): ComplianceRunSession
    suspend fun heartbeatComplianceSession(id: String): ComplianceHeartbeat
    suspend fun closeComplianceSession(id: String)
    suspend fun runtimePurchase(appId: String, sessionId: String, orderId: String): RuntimePurchaseCheckout =
        error("当前客户端未启用支付查询")
}
