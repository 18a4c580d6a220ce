/*
 * Revisioned badge list with category aliases; selected app ids default to empty.
 */
package com.obrivex.android.platform

data class WorkBadgeBoard(
    val revision: Long,
    val badges: List<WorkBadge>,
    val categoryAliases: Map<String, String>,
    val selectedAppIds: Set<String> = emptySet(),
)
