package com.obrivex.android.creator

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.until
import com.obrivex.android.ui.CreatorStudioSection
import com.obrivex.android.waitFor
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The studio's works from the app's start (More tab → 创作者中心 → the works section). */
@RunWith(RobolectricTestRunner::class)
class CreatorStudioWorksTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = FakeAndroidKeyStore.install()

    @Test
    fun theSignedInAuthorManagesTheWorksTheServerLists() {
        // The author of the stand-in's works.
        signInBeforeStart("13800000000")
        compose.openStudioSection(CreatorStudioSection.Works)
        compose.waitFor("管理", 60_000)
        compose.onAllNodesWithText("管理").onFirst().performClick()
        compose.waitFor("返回列表", 60_000)
        // The managed card now holds the portal row, so its 返回列表 may lie under the bottom bar.
        compose.onNodeWithText("返回列表").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor("管理", 60_000)
    }

    @Test
    fun theManagedWorksPortalRowOffersItsAddressAndPreviewAndThePreviewOpensTheWork() {
        signInBeforeStart("13800000000")
        compose.openStudioSection(CreatorStudioSection.Works)
        compose.waitFor("管理", 60_000)
        compose.onAllNodesWithText("管理").onFirst().performClick()
        // The manage list's row is published with a site-relative run address: copy, preview, edit and play all offered.
        compose.waitFor("预览作品", 60_000)
        compose.onNodeWithText("复制地址").assertIsEnabled()
        compose.onNodeWithText("开放编辑").assertIsEnabled()
        compose.onNodeWithText("进入游戏").assertIsEnabled()
        // A work's page re-reads its state every 15 s while shown, so the test clock runs by hand from here.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("预览作品").performClick()
        // The studio gives way to the work.
        compose.until(30_000) { compose.onAllNodesWithText("返回列表").fetchSemanticsNodes().isEmpty() }
    }
}
