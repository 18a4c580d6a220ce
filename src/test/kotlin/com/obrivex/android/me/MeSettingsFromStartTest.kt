/*
 * As a guest, opens the 更多 tab's side menu and its settings. It sets the font size to 大 and checks
 * AppSettings at once. It then goes back and opens 帮助中心, waiting for the version label and the
 * Help text the server publishes.
 */
package com.obrivex.android.me

import com.obrivex.android.startApp
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.obrivex.android.MainActivity
import com.obrivex.android.TestServer
import com.obrivex.android.creator.tab
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.ui.AppSettings
import com.obrivex.android.waitFor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The side menu's settings from the app's start: the font size is kept, and the help centre shows the stand-in's published document. */
@RunWith(RobolectricTestRunner::class)
class MeSettingsFromStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        // Evaluated only so TestServer.server is reached before the app starts.
        TestServer.server
        FakeAndroidKeyStore.install()
    }

    @Test
    fun fontSizeIsKeptAndTheHelpCentreLoads() {
        compose.startApp()
        compose.tab("更多").performClick()
        compose.onNodeWithContentDescription("菜单").performClick()
        compose.waitFor("关于我们")
        compose.onNodeWithContentDescription("设置").performClick()
        compose.waitFor("字体大小")
        compose.onNodeWithText("字体大小").performScrollTo().performClick()
        compose.onNodeWithText("大").performClick()
        // Read straight after the click; the test rule waits for the UI to go idle first.
        assertEquals(AppSettings.FONT_SCALE_LARGE, AppSettings.fontScale.value)
        // Several nodes carry 返回; the last one in the tree is pressed.
        compose.onAllNodesWithContentDescription("返回").onLast().performClick()
        compose.waitFor("帮助中心")
        compose.onNode(hasText("帮助中心")).performScrollTo().performClick()
        // Version 1 with Help in its text is the help centre document the server holds.
        compose.waitFor("当前生效版本 1")
        compose.waitFor("Help")
    }
}
