package com.obrivex.android.me

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performScrollTo
import com.obrivex.android.TestServer
import com.obrivex.android.creator.tab
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.startApp
import com.obrivex.android.until
import com.obrivex.android.waitFor
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Signed in, from the app's start: Me → 设置 → 外观与背景 sets an official banner at the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MeAppearanceFromStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server get() = TestServer.server

    @Before
    fun setUp() {
        server
        FakeAndroidKeyStore.install()
    }

    @Test
    fun anOfficialBannerIsSet() {
        val me = signInBeforeStart("13900000307")
        compose.startApp()
        compose.tab("我的").performClick()
        compose.waitFor("编辑资料")
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("外观与背景").performScrollTo().performClick()
        // The page's rows are reached through their click actions (the shell's padded pages leave
        // a touch at a row's centre off it).
        compose.onNodeWithText("官方背景").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("像素·晴空浮岛").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.until { server.auth.accounts.getValue(me).bannerUrl == "/api/public/profile-banners/pixel_sky.png" }
        // The page names the banner now in use.
        compose.waitFor("像素·晴空浮岛")
    }
}
