package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key

/**
 * Content for one post composer page. appVm is fixed by the host, and the page fields are read
 * on every call.
 */
@Composable
internal fun MainScaffoldPostComposerPage(appVm: AppViewModel, page: PostComposerPage) {
    // Keyed by the page so each composer page keeps its own state
    key(page) {
        // Every page field is passed through, so a changed page recomposes
        // MobilePostComposerPage with the new values.
        MobilePostComposerPage(appVm, page.accountId, page.workId, page.type, page.close, page.editPostId)
    }
}
