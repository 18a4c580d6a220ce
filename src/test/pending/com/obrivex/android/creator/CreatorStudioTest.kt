package com.obrivex.android.creator

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obrivex.android.MainActivity
import com.obrivex.android.TestServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The creator studio from the More tab (pending: needs AppViewModel, MainScaffold and CreatorStudioScreen). */
@RunWith(RobolectricTestRunner::class)
class CreatorStudioTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun guestOpensTheStudioFromMore() {
        TestServer.server
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("同意")
        compose.onNodeWithText("同意").performClick()
        waitFor("更多")
        compose.onNodeWithText("更多").performClick()
        compose.onNodeWithText("创作者中心").performClick()
        waitFor("作品服务")
    }
}
