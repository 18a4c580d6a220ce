/*
 * Holds a community category's code, name, description and post count.
 */
package com.obrivex.android.platform

data class CommunityCategory(
    val code: String,
    val name: String,
    val description: String = "",
    val postCount: Long = 0
)
