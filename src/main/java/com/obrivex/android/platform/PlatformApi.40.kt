package com.obrivex.android.platform

/**
 * Identity defaults to null when not supplied.
 */
class PlatformApi(
    private val client: ApiClient,
    private val host: HubHost,
    override val identity: PlatformIdentity? = null,
) : ComplianceApi {

    data class IdentityBinding(
        val bindingId: String,
        val accountId: String,
        val accountKind: String,
        val displayName: String?,
        val username: String?,
        val maskedName: String?,
        val current: Boolean,
    )

    /**
     * Session is nullable; developmentCode defaults to empty when omitted.
     */
    data class PhoneChallengeResult(
        val session: PlatformAuthInfo?,
        val developmentCode: String = "",
    )

}
