package com.obrivex.android.creator

import com.obrivex.android.startApp
import android.os.Looper
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import com.obrivex.android.MainActivity
import com.obrivex.android.TestServer
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The More tab of the app's shell against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MoreTabTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = TestServer.server

    @Before
    fun setUp() = FakeAndroidKeyStore.install()

    @OptIn(coil3.annotation.DelicateCoilApi::class)
    @After
    fun tearDown() = coil3.SingletonImageLoader.reset()

    @Test
    fun theMoreTabPreviewsTheLatestDirectMessageAndOpensTheMessagesTab() {
        val me = signInBeforeStart("13912370021")
        val peer = server.auth.accountForPhone("13912370022").apply { displayName = "小岛" }.id
        runBlocking { server.messages.send(null, server.messages.conversationWith(peer, me), peer, me, "今晚组队吗") }

        compose.startApp()
        compose.tab("更多").performClick()
        compose.waitFor("作品 1")
        // The previews sit below the featured works, the ranking card and the frequent works. The page runs
        // under the bottom bar, so the swipe starts mid-page and goes on until the preview is above the bar.
        val barTop = compose.tab("消息").fetchSemanticsNode().boundsInRoot.top
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.onAllNodesWithText("今晚组队吗").fetchSemanticsNodes().any { it.boundsInRoot.bottom <= barTop }.also {
                if (!it) compose.morePage().performTouchInput { swipeUp(startY = centerY) }
            }
        }
        compose.waitFor("小岛")

        compose.onNodeWithText("今晚组队吗").performClick()
        compose.tab("消息").assertIsSelected()

        // The creator centre entry opens the studio over the shell, on the signed-in overview. The More page
        // is kept as it was left, scrolled to its previews.
        compose.tab("更多").performClick()
        compose.morePage().performScrollToNode(hasText("创作者中心"))
        compose.onNodeWithText("创作者中心").performClick()
        compose.waitFor("工作台")
    }
}
