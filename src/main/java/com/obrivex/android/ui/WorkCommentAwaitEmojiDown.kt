package com.obrivex.android.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// Initial 단계에서 눌림을 먼저 관찰해, 소비 여부와 관계없이 이모지 선택을 닫는다.
suspend fun AwaitPointerEventScope.awaitDownAndCloseEmoji(
    selectingEmoji: MutableState<Boolean>,
) {
    // requireUnconsumed = false counts the press even when a child already consumed it.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    selectingEmoji.value = false
}
