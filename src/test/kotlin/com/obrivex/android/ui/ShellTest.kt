package com.obrivex.android.ui

import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.isSelectable
import com.obrivex.android.MainActivity
import com.obrivex.android.TestServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tab(label: String) = compose.onNode(isSelectable() and hasText(label))

    @Test
    fun theBottomBarSwitchesTabs() {
        TestServer.server
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("同意")
        compose.onNodeWithText("同意").performClick()
        waitFor("我的")
        tab("推荐").assertIsSelected()

        tab("发现").performClick()
        tab("发现").assertIsSelected()
        tab("推荐").assertIsNotSelected()

        tab("我的").performClick()
        tab("我的").assertIsSelected()
        tab("发现").assertIsNotSelected()
    }
}
