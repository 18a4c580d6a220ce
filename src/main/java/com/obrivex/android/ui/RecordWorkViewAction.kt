/*
 * Records a view of the given work; viewedWork must not be null.
 */
package com.obrivex.android.ui

internal class RecordWorkViewAction(
    private val vm: AppViewModel,
    private val viewedWork: String?
) {
    suspend operator fun invoke() {
        vm.recordWorkView(viewedWork!!)
    }
}
