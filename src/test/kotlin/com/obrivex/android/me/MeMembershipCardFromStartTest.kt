package com.obrivex.android.me

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollToNode
import com.obrivex.android.TestServer
import com.obrivex.android.creator.tab
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.startApp
import com.obrivex.android.until
import com.obrivex.android.waitFor
import androidx.compose.ui.test.performClick
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Signed in, from the app's start: the Me tab's list has the quick actions and the membership card,
 * which shows what the stand-in answers (no membership: 未开通, nothing paid).
 */
@RunWith(RobolectricTestRunner::class)
class MeMembershipCardFromStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        TestServer.server
        FakeAndroidKeyStore.install()
    }

    @Test
    fun theCardShowsAnUnpaidAccount() {
        signInBeforeStart("13900000241")
        compose.startApp()
        compose.tab("我的").performClick()
        compose.waitFor("编辑资料", 60_000)
        compose.waitFor("作品管理")
        val list = compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("扫一扫")))
        compose.until(60_000) { runCatching { list.performScrollToNode(hasText("会员状态")) }.isSuccess }
        compose.waitFor("未开通")
        list.performScrollToNode(hasText("可用余额"))
        compose.waitFor("¥0.00")
    }
}
