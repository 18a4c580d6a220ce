package com.obrivex.android.creator

import com.obrivex.android.startApp
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.obrivex.android.MainActivity
import com.obrivex.android.TestServer
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.ui.CreatorStudioSection
import com.obrivex.android.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The creator centre from the app's start (More tab → 创作者中心): its data pages and its creation chat. */
@RunWith(RobolectricTestRunner::class)
class CreatorCentreTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = TestServer.server

    @Before
    fun setUp() = FakeAndroidKeyStore.install()

    @OptIn(coil3.annotation.DelicateCoilApi::class)
    @After
    fun tearDown() = coil3.SingletonImageLoader.reset()

    /** Opens [section] from the overview's list (the studio's list is drawn over the More tab's). */
    private fun openSection(section: CreatorStudioSection) {
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText(section.label))
        compose.onNodeWithText(section.label).performClick()
    }

    @Test
    fun theAuthorsAnalyticsAndEarningsLoadAndTheCreationEnvironmentChats() {
        val me = signInBeforeStart("13912370041")
        server.works.works["w-centre-1"] = stubs.server.Work("w-centre-1", "番茄钟", "tool", me, "2026-01-01T00:00:00Z").apply { views = 42 }
        val activity = compose.startApp()
        compose.tab("更多").performClick()
        compose.waitFor("作品 1")
        compose.morePage().performScrollToNode(hasText("创作者中心"))
        compose.onNodeWithText("创作者中心").performClick()
        compose.waitFor("工作台")

        // The data centre sums the figures the server keeps for the author's works.
        openSection(CreatorStudioSection.Analytics)
        compose.waitFor("数据概览")
        compose.waitFor("42")
        // Back returns to the overview's list of sections.
        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitFor(CreatorStudioSection.Earnings.label)
        // The income centre reads the author's WeChat payout record.
        openSection(CreatorStudioSection.Earnings)
        compose.waitFor("授权本人收款微信")
        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitFor(CreatorStudioSection.Environment.label)

        // The creation environment is the agent chat; the stand-in model answers what is sent.
        openSection(CreatorStudioSection.Environment)
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        val before = server.chat.requests.size
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("你好")
        compose.onNodeWithContentDescription("发送").performClick()
        compose.waitFor("收到：你好")
        assertEquals(before + 1, server.chat.requests.size)
    }
}
