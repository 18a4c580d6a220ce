/*
 * Holds at most one pending return destination and replays it once: restore activates the saved
 * tab, then opens the author profile or creator section it names. set replaces any earlier target
 * and clear drops it.
 */
package com.obrivex.android.ui

class HomeWorkReturnController {
    private var target: HomeWorkReturnTarget? = null

    fun set(value: HomeWorkReturnTarget?) {
        target = value
    }

    fun restore(
        messageAccessAllowed: Boolean,
        onActivateTab: (Tab) -> Unit,
        onOpenAuthor: (String) -> Unit,
        onOpenCreator: (CreatorStudioSection) -> Unit = {}
    ) {
        val saved = target ?: return
        // Cleared before the callbacks run, so a second restore does nothing.
        target = null
        val requestedTab = when (saved) {
            is HomeWorkReturnTarget.TabPage -> saved.tab
            is HomeWorkReturnTarget.AuthorProfile -> saved.tab
            is HomeWorkReturnTarget.CreatorStudio -> saved.tab
        }
        // A saved Messages tab falls back to More when message access is false.
        onActivateTab(if (requestedTab == Tab.Messages && !messageAccessAllowed) Tab.More else requestedTab)
        if (saved is HomeWorkReturnTarget.AuthorProfile) onOpenAuthor(saved.authorId)
        if (saved is HomeWorkReturnTarget.CreatorStudio) onOpenCreator(saved.section)
    }

    fun clear() {
        target = null
    }
}
