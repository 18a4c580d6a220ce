package com.obrivex.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Content for one post composer page. appVm is fixed at construction, and the page fields are read
 * on every call.
 */
internal class MainScaffoldPostComposerPage(val appVm: AppViewModel) : Function3<PostComposerPage, Composer, Int, Unit> {
    override fun invoke(page: PostComposerPage, composer: Composer, changed: Int) {
        var dirty = changed
        // When the caller does not know whether page changed, the composer is asked: 4 marks it
        // changed, 2 marks it unchanged.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(page)) 4 else 2
        }
        // Skip when the page is unchanged and the composer allows skipping
        if ((dirty and 0x13) != 0x12 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    596274961,
                    dirty,
                    -1,
                    "com.obrivex.android.ui.MainScaffold.<anonymous>.<anonymous>.<anonymous> (MainScaffold.kt:154)"
                )
            }
            // Keyed by the page so each composer page keeps its own state
            composer.startMovableGroup(1540870119, page)
            // Every page field is passed through, so a changed page recomposes
            // MobilePostComposerPage with the new values.
            MobilePostComposerPage(appVm, page.accountId, page.workId, page.type, page.close, page.editPostId, null, composer, 0, 64)
            composer.endMovableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
