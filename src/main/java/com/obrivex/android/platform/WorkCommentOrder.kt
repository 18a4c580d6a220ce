/*
 * Comment sort orders, each pairing a wire value with a display label.
 */
package com.obrivex.android.platform

enum class WorkCommentOrder(val wire: String, val label: String) { LATEST("latest", "最新"), HOT("hot", "最热"), MIXED("mixed", "推荐") }
