package com.obrivex.android.creator

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.signInBeforeStart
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
        compose.waitFor("管理")
        compose.onAllNodesWithText("管理").onFirst().performClick()
        compose.waitFor("返回列表")
        compose.onNodeWithText("返回列表").performClick()
        compose.waitFor("管理")
    }
}
