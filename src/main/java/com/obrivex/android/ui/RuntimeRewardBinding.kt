/*
 * Holds the user id, custom data, reward name and whole-number amount of a granted reward.
 */
package com.obrivex.android.ui

internal data class RuntimeRewardBinding(
    val userId: String,
    val customData: String,
    val name: String,
    val amount: Int,
)
