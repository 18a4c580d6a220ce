package com.obrivex.android.browse

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import com.obrivex.android.TestServer
import com.obrivex.android.ui.AppViewModel
import com.obrivex.android.ui.TaojinScreen
import com.obrivex.android.ui.WorkPlayerPhase
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.Identity
import stubs.server.Work
import stubs.server.isoNow

/**
 * Taojin: the gift picks a new work and runs it, the run is recorded as a Taojin play, and after the
 * player closes the feedback sheet asks for the player's view.
 */
@RunWith(RobolectricTestRunner::class)
class TaojinScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    // The gift breathes without end, so the test clock runs by hand.
    private fun waitFor(condition: () -> Boolean) =
        compose.waitUntil(20_000) { compose.mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aTaojinPlayIsRecordedAndAsksForFeedback() {
        val server = TestServer.server
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val vm = signedInViewModel(activity, compose, "13800000712")
        val userId = server.auth.accounts.values.first { it.phone == "13800000712" }.id
        server.account.identities[userId] = Identity("李四", "110101199001011237", 36)
        // The seeded works are older than Taojin's 30 days: one new work is published for this test.
        server.works.works["taojin-new"] = Work("taojin-new", "新作", "puzzle", server.works.works.getValue("1").authorId, isoNow())
        try { playAndReview(activity, vm, userId) } finally { server.works.works.remove("taojin-new") }
    }

    private fun playAndReview(activity: ComponentActivity, vm: AppViewModel, userId: String) {
        val server = TestServer.server
        compose.mainClock.autoAdvance = false
        activity.setContent { TaojinScreen(vm, 0.dp, {}, {}) }
        waitFor { shown("淘金玩法") }
        compose.onNodeWithContentDescription("随机推荐礼盒").performClick()
        waitFor { vm.workPlayer.state.value?.phase == WorkPlayerPhase.Running }
        val workId = vm.workPlayer.state.value!!.request.listingId
        assertEquals("taojin-new", workId)
        waitFor { server.workJobs.taojinSessions[userId].orEmpty().isNotEmpty() }

        vm.workPlayer.state.value!!.generation.let { vm.workPlayer.requestExit(it); vm.workPlayer.confirmExit(it) }
        waitFor { shown("聊聊你的体验") }
    }
}
