/*
 * Gate verdict as an allow flag with an optional denial reason.
 */
package com.obrivex.android.core

data class ToolGateDecision(val allow: Boolean, val denyReason: String? = null) {
    companion object {
        val allowed: ToolGateDecision = ToolGateDecision(allow = true)
        /**
         * Builds a refusal carrying the reason.
         */
        fun denied(reason: String): ToolGateDecision =
            ToolGateDecision(allow = false, denyReason = reason)
    }
}
