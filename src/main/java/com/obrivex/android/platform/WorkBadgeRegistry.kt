package com.obrivex.android.platform

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object WorkBadgeRegistry {
    /**
     * Initial revision is 0, so any incoming board with revision 0 or higher is accepted.
     */
    private val mutable = MutableStateFlow(
        WorkBadgeBoard(
            revision = 0L,
            badges = listOf(defaultOfficialBadge),
            categoryAliases = emptyMap(),
        ),
    )
    val state: StateFlow<WorkBadgeBoard> = mutable.asStateFlow()
    private val membershipChanges = MutableStateFlow(0L)
    val selectionRevision: StateFlow<Long> = membershipChanges.asStateFlow()
    /**
     * Lets the first board bump selectionRevision even when its selection is empty, like the
     * initial one.
     */
    private var receivedBoard = false

    fun accept(board: WorkBadgeBoard) {
        // Boards older than the current one are ignored.
        if (board.revision < mutable.value.revision) return
        // Bump the selection revision on the first board and whenever the selected app ids change.
        if (!receivedBoard || board.selectedAppIds != mutable.value.selectedAppIds) {
            membershipChanges.value += 1L
        }
        mutable.value = board
        receivedBoard = true
    }
}
