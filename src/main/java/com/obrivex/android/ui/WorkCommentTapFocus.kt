/*
 * Suspends while tap detection runs in the pointer input scope, and each tap updates the emoji
 * state, the draft and the focus in turn.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextRange

// 탭하면 이모지 선택을 닫고 커서를 끝으로 옮긴 뒤 입력창에 포커스와 키보드를 준다.
internal suspend fun PointerInputScope.detectTapToFocus(
    draft: WorkCommentDraft,
    requester: FocusRequester,
    controller: SoftwareKeyboardController?,
    selectingEmoji: MutableState<Boolean>,
) {
    // Only onTap is set, and the tap position is ignored. The selection collapses to the text
    // length, so for the text "abc" the caret lands at 3 and any selected range is dropped.
    detectTapGestures(
        onTap = { _ ->
            selectingEmoji.value = false
            draft.edit(draft.value.copy(selection = TextRange(draft.value.text.length)))
            requester.requestFocus()
            controller?.show()
        },
    )
}
