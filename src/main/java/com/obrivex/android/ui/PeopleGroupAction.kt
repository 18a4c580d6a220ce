/*
 * A no-argument action that, when invoked, stores its row in the shared peopleGroup state,
 * replacing any row held there before.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import com.obrivex.android.platform.ReceivedLike

private class PeopleGroupAction(
    private val row: ReceivedLike,
    private val peopleGroup: MutableState<ReceivedLike?>,
) : () -> Unit {
    override fun invoke() {
        peopleGroup.value = row
    }
}
