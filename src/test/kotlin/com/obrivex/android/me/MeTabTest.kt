package com.obrivex.android.me

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obrivex.android.MainActivity
import com.obrivex.android.TestServer
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.ui.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The Me tab and settings from the app's start against the stand-in (pending: needs AppViewModel and MainScaffold). */
@RunWith(RobolectricTestRunner::class)
class MeTabTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        TestServer.server
        FakeAndroidKeyStore.install()
    }

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun startOnMe() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("同意")
        compose.onNodeWithText("同意").performClick()
        waitFor("我的")
        compose.onNodeWithText("我的").performClick()
    }

    @Test
    fun guestSeesTheSignInPromptAndTabsAskForLogin() {
        startOnMe()
        waitFor("登录 / 注册")
        compose.onNodeWithText("收藏").performClick()
        waitFor("短信验证码")
    }

    @Test
    fun settingsFontSizeIsKept() {
        startOnMe()
        waitFor("设置")
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("字体大小").performClick()
        compose.onNodeWithText("大").performClick()
        assertEquals(AppSettings.FONT_SCALE_LARGE, AppSettings.fontScale.value)
    }

    @Test
    fun moreTabOpensTheCompetitions() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("同意")
        compose.onNodeWithText("同意").performClick()
        waitFor("更多")
        compose.onNodeWithText("更多").performClick()
        compose.onNodeWithText("比赛活动").performClick()
        waitFor("冬季创作赛")
    }
}
