/*
 * Holds a permission verdict, an approval flag and a reason, empty by default.
 */
package com.obrivex.android.permissions

internal data class PermissionDecision(
    val allow: Boolean,
    val needsApproval: Boolean = false,
    val reason: String = ""
)
