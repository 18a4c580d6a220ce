/*
 * Holds startup consent state; consent is needed only after policies load and before acceptance.
 */
package com.obrivex.android.platform

data class StartupPolicyState(
    val policies: StartupPolicies? = null,
    val busy: Boolean = true,
    val accepted: Boolean = false,
    val message: String? = null,
) {
    val needsConsent: Boolean get() = policies != null && !accepted
}
