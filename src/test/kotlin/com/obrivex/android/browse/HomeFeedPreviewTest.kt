package com.obrivex.android.browse

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import com.obrivex.android.TestServer
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.startApp
import com.obrivex.android.until
import com.obrivex.android.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The Home feed's work preview from the app's start, signed in: the preview's controls act on the
 * work at the stand-in (the review's gold and dirt, the favourite) and its comment button opens the
 * comment panel, whose header toggles fullscreen and closes it.
 */
@RunWith(RobolectricTestRunner::class)
class HomeFeedPreviewTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun tap(description: String) =
        compose.onAllNodes(hasContentDescription(description, substring = true)).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    private fun shown(description: String) =
        compose.onAllNodes(hasContentDescription(description, substring = true)).fetchSemanticsNodes().isNotEmpty()

    // The popup's gold and dirt carry a selection state; the collapsed review does not.
    private fun popup(label: String) =
        hasContentDescription("$label，", substring = true) and SemanticsMatcher.keyIsDefined(SemanticsProperties.StateDescription)

    private fun choose(label: String) = compose.onAllNodes(popup(label)).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    private fun ready(label: String) = compose.onAllNodes(popup(label) and isEnabled()).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aPreviewsControlsReviewFavouriteAndOpenTheComments() {
        val server = TestServer.server
        FakeAndroidKeyStore.install()
        val me = signInBeforeStart("13800000721")
        val work = server.works.works.getValue("22")
        compose.mainClock.autoAdvance = false
        compose.startApp()
        compose.waitFor("作品 22", 30_000)
        compose.until(30_000) { shown("点金，") }

        // The review opens its popup with gold and dirt, each a vote on the work.
        tap("点金，")
        compose.until(30_000) { ready("点屎") }
        choose("点屎")
        compose.until(30_000) { work.votes[me] == "DIRT" }
        compose.until(30_000) { ready("点金") }
        choose("点金")
        compose.until(30_000) { work.votes[me] == "GOLD" }
        compose.mainClock.advanceTimeBy(1_000)

        // A favourite is written once its toggle has stayed put for the queue's debounce, which
        // waits on the main looper's clock.
        tap("收藏，")
        compose.until(30_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            me in work.favorites
        }

        // The comment button opens the panel; its header goes fullscreen and closes it.
        tap("评论，")
        compose.until(30_000) { shown("关闭评论") }
        tap("全屏评论")
        compose.until(30_000) { shown("退出评论全屏") }
        tap("关闭评论")
        compose.until(30_000) { !shown("关闭评论") }
    }
}
