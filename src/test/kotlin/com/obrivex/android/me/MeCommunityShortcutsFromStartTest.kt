package com.obrivex.android.me

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.lifecycle.ViewModelProvider
import com.obrivex.android.TestServer
import com.obrivex.android.creator.tab
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.startApp
import com.obrivex.android.ui.AppViewModel
import com.obrivex.android.until
import com.obrivex.android.waitFor
import java.util.concurrent.ConcurrentHashMap
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Signed in, from the app's start: the Me tab's 作品社区 quick action lists the followed works' communities and opens a board. */
@RunWith(RobolectricTestRunner::class)
class MeCommunityShortcutsFromStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server get() = TestServer.server

    @Before
    fun setUp() {
        server
        FakeAndroidKeyStore.install()
    }

    @Test
    fun theShortcutsListAFollowedWorkAndOpenItsBoard() {
        val me = signInBeforeStart("13900000311")
        server.community.followers.getOrPut("3") { ConcurrentHashMap.newKeySet() } += me
        val activity = compose.startApp()
        val vm = ViewModelProvider(activity)[AppViewModel::class.java]
        compose.tab("我的").performClick()
        compose.waitFor("编辑资料")
        // The quick action lies under the bottom bar on the test's small screen.
        compose.onNodeWithText("作品社区").performSemanticsAction(SemanticsActions.OnClick)
        // Only the followed work is listed.
        compose.waitFor("作品 3", 60_000)
        compose.onNodeWithText("作品 1").assertDoesNotExist()
        // The system back closes the sheet on the profile.
        activity.onBackPressedDispatcher.onBackPressed()
        compose.until { compose.onAllNodesWithText("作品 3").fetchSemanticsNodes().isEmpty() }
        compose.waitFor("编辑资料")
        compose.onNodeWithText("作品社区").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor("作品 3", 60_000)
        // Its own back row closes it too; opened again, choosing the work opens its board.
        compose.onNodeWithContentDescription("返回社区").performClick()
        compose.waitFor("编辑资料")
        compose.onNodeWithText("作品社区").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor("作品 3", 60_000)
        compose.onNodeWithText("作品 3").performClick()
        compose.until { vm.communityWorkId.value == "3" }
        compose.until { runCatching { compose.tab("社区").assertIsSelected() }.isSuccess }
    }
}
