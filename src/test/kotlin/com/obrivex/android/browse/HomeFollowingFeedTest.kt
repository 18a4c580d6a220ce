/*
 * Starts the whole app with the manual clock for an account signed in beforehand, waits for Home's
 * default feed to load, then switches Home to the following feed and waits for both texts of its
 * empty state.
 */
package com.obrivex.android.browse

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.startApp
import com.obrivex.android.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** From the app's start, Home's following feed for an account that follows nobody draws the box's empty state. */
@RunWith(RobolectricTestRunner::class)
class HomeFollowingFeedTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun theFollowingFeedWithNobodyFollowedShowsItsEmptyState() {
        // Both steps come before startApp, so the app starts with the fake keystore in place and
        // this account already signed in.
        FakeAndroidKeyStore.install()
        signInBeforeStart("13800000722")
        compose.mainClock.autoAdvance = false
        compose.startApp()
        // Seeing work 22 shows the default feed has loaded, so the tab switch below acts on a
        // drawn header.
        compose.waitFor("作品 22", 30_000)
        // The header's following tab switches the feed.
        compose.onAllNodes(hasContentDescription("关注作品流")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        // The title and the hint are checked separately, so the test fails if only one of them is
        // drawn.
        compose.waitFor("关注列表还没有新作品", 30_000)
        compose.waitFor("关注创作者后，他们的新作品会在这里出现。", 30_000)
    }
}
