/*
 * Defines the kinds of community post, each with a display label, and maps wire strings to them.
 */
package com.obrivex.android.platform

enum class CommunityPostType(val label: String) {
    DISCUSSION("讨论"),
    GUIDE("攻略"),
    UPDATE("更新"),
    SCORE("晒战绩");

    // A DISCUSSION filter also covers SCORE posts.
    fun includes(type: CommunityPostType): Boolean = this == type || (this == DISCUSSION && type == SCORE)

    companion object {
        // Upper-cases the input and matches it to a constant name, so "guide" gives GUIDE; null or
        // unmatched input gives DISCUSSION.
        fun fromWire(value: String?): CommunityPostType =
            entries.find { it.name == value?.uppercase() } ?: DISCUSSION
    }
}
