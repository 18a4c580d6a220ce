package com.obrivex.android.community

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.startApp
import com.obrivex.android.waitFor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Community tab's work-community directory, reached from the app's start. */
@RunWith(RobolectricTestRunner::class)
class CommunityWorkDirectoryTest : CommunityHarness() {
    /** The directory's cards, and its status slot under the grid: the followed list of an account that follows no work says so. */
    @Test
    fun theDirectorySaysWhenNoWorkIsFollowed() {
        signInBeforeStart("13912380015")
        compose.startApp()
        compose.onNode(isSelectable() and hasText("社区")).performClick()
        compose.waitFor("作品社区")
        compose.onNodeWithText("作品社区").performClick()
        compose.waitFor("作品 3")
        // Each work is a cover card (WorkCommunityItemContent) with its introduction.
        compose.waitFor("作品 3 的一句话介绍")
        compose.onNode(hasText("已关注") and hasClickAction()).performClick()
        compose.waitFor("还没有关注作品社区")
        compose.onNodeWithText("作品 3").assertDoesNotExist()
    }
}
