package com.obrivex.android.creator

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ApplicationProvider
import com.obrivex.android.MainActivity
import com.obrivex.android.TestServer
import com.obrivex.android.platform.AndroidKeyValueStore
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.ui.CreatorStudioSection
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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

    /** Signs [phone] in the way AuthStore reads it, before the app starts. */
    private fun signIn(phone: String): String {
        val account = server.auth.accountForPhone(phone)
        val session = server.auth.issueSession(account)
        val app = ApplicationProvider.getApplicationContext<Context>()
        AndroidKeyValueStore(app.getSharedPreferences("obrivex", Context.MODE_PRIVATE)).apply {
            putSensitiveString("auth_access_token", session.getValue("accessToken") as String)
            putSensitiveString("auth_refresh_token", session.getValue("refreshToken") as String)
            putString("auth_user_id", account.id)
            putLong("auth_expires_at", System.currentTimeMillis() + 3_600_000L)
        }
        return account.id
    }

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** The More tab's page: the one list that scrolls vertically. */
    private fun page() = compose.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))

    private fun tab(label: String) = compose.onNode(isSelectable() and hasText(label))

    @Test
    fun theMoreTabPreviewsTheLatestDirectMessageAndOpensTheMessagesTab() {
        val me = signIn("13912370021")
        val peer = server.auth.accountForPhone("13912370022").apply { displayName = "小岛" }.id
        runBlocking { server.messages.send(null, server.messages.conversationWith(peer, me), peer, me, "今晚组队吗") }

        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("同意")
        compose.onNodeWithText("同意").performClick()
        waitFor("更多")
        tab("更多").performClick()
        waitFor("作品 1")
        // The previews sit below the featured works, the ranking card and the frequent works.
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.onAllNodesWithText("今晚组队吗").fetchSemanticsNodes().isNotEmpty().also {
                if (!it) page().performTouchInput { swipeUp() }
            }
        }
        waitFor("小岛")

        compose.onNodeWithText("今晚组队吗").performClick()
        tab("消息").assertIsSelected()

        // The creator centre entry opens the studio over the shell, on the signed-in overview.
        tab("更多").performClick()
        waitFor("作品 1")
        page().performScrollToNode(hasText("创作者中心"))
        compose.onNodeWithText("创作者中心").performClick()
        waitFor("工作台")
    }

    /** From the app's start to the creator studio's overview, through the More tab's creator centre entry. */
    private fun openCreatorCentre(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("同意")
        compose.onNodeWithText("同意").performClick()
        waitFor("更多")
        tab("更多").performClick()
        waitFor("作品 1")
        page().performScrollToNode(hasText("创作者中心"))
        compose.onNodeWithText("创作者中心").performClick()
        waitFor("工作台")
        return activity
    }

    /** Opens [section] from the overview's list (the studio's list is drawn over the More tab's). */
    private fun openSection(section: CreatorStudioSection) {
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText(section.label))
        compose.onNodeWithText(section.label).performClick()
    }

    @Test
    fun theCreatorCentreLoadsTheAuthorsAnalyticsAndEarnings() {
        // The author of the stand-in's works.
        signIn("13800000000")
        val activity = openCreatorCentre()
        openSection(CreatorStudioSection.Analytics)
        // The figures the server keeps for each of the author's works.
        waitFor("runCount：")
        waitFor("作品 1")
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("工作台")
        openSection(CreatorStudioSection.Earnings)
        waitFor("微信收款")
        waitFor("授权本人收款微信")
    }
}
