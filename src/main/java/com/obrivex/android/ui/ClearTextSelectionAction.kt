/*
 * Wraps the editor's clearTextSelection call as a no-argument callback.
 */
package com.obrivex.android.ui

internal class ClearTextSelectionAction(
    private val editor: CommunityDocumentEditorState
) : Function0<Unit> {
    override fun invoke() = editor.clearTextSelection()
}
