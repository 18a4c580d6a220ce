package com.obrivex.android.me

import com.obrivex.android.startApp
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.obrivex.android.MainActivity
import com.obrivex.android.TestServer
import com.obrivex.android.creator.tab
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.waitFor
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Starts the app, accepts the startup gate and opens the Me tab (我的). */
internal fun ComposeTestRule.startOnTheMeTab() {
    startApp()
    tab("我的").performClick()
}

/** The Me tab from the app's start for a guest: the sign-in prompt, whose 登录 / 注册 opens the login. */
@RunWith(RobolectricTestRunner::class)
class MeGuestTabTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        TestServer.server
        FakeAndroidKeyStore.install()
    }

    @Test
    fun guestSeesTheSignInPromptAndItOpensTheLogin() {
        compose.startOnTheMeTab()
        compose.waitFor("登录 / 注册")
        compose.onAllNodes(hasText("登录 / 注册") and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor("登录 wovoon")
    }
}
