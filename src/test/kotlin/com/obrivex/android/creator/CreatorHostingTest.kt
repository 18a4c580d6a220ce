package com.obrivex.android.creator

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.ui.CreatorStudioSection
import com.obrivex.android.waitFor
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The studio's hosting page from the app's start: the phone lists no deployments, and says so. */
@RunWith(RobolectricTestRunner::class)
class CreatorHostingTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = FakeAndroidKeyStore.install()

    @Test
    fun theHostingPageShowsWhyItListsNoDeploymentsAndCountsNone() {
        signInBeforeStart("13800000000")
        compose.openStudioSection(CreatorStudioSection.Deployments)
        // PlatformApi's deployment list throws by design: its message is the deployments' error, the counts unknown.
        compose.waitFor("手机端暂不能开通或管理上线服务，请在电脑浏览器打开网页版创作者中心处理", 60_000)
        compose.waitFor("全部部署", 60_000)
        compose.onNodeWithText("需关注").performSemanticsAction(SemanticsActions.OnClick)
        // A retry reads again, and the message stays.
        compose.onNodeWithText("重试").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor("手机端暂不能开通或管理上线服务，请在电脑浏览器打开网页版创作者中心处理", 60_000)
    }
}
