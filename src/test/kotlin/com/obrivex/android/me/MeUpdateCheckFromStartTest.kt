package com.obrivex.android.me

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.obrivex.android.creator.tab
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.startApp
import com.obrivex.android.until
import com.obrivex.android.update.UpdateFromStartHarness
import com.obrivex.android.waitFor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.AndroidRelease

/**
 * Signed in, from the app's start: Me → 设置 checks the stand-in's release endpoint by hand; a release
 * published after the start's own check shows in the settings' update section and in About, with its notes.
 */
@RunWith(RobolectricTestRunner::class)
class MeUpdateCheckFromStartTest : UpdateFromStartHarness() {
    @Test
    fun aManualCheckFindsTheReleasePublishedSinceTheStart() {
        server.release.android = null
        signInBeforeStart("13900000231")
        compose.startApp()
        compose.tab("我的").performClick()
        compose.waitFor("编辑资料")
        compose.onNodeWithText("设置").performClick()
        compose.waitFor("检查更新")
        server.release.android = AndroidRelease(53, "1.5.0", apk, autoDownload = false, releaseNotes = "修复若干问题")
        compose.onNodeWithText("检查更新").performScrollTo().performClick()
        compose.waitFor("发现新版本 1.5.0", 30_000)
        compose.onNodeWithText("修复若干问题").assertExists()
        // The banner's title opens About, whose section offers the install instead of the check.
        compose.onNodeWithText("发现新版本 1.5.0").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor("关于 ")
        compose.onNodeWithText("新版本 1.5.0").assertExists()
        // The installed version under the settings' row and in About.
        compose.until { compose.onAllNodesWithText("当前版本 1.3.41", substring = true).fetchSemanticsNodes().size == 2 }
        compose.until { compose.onAllNodesWithText("立即更新").fetchSemanticsNodes().size == 2 && compose.onAllNodesWithText("检查更新").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("关闭").performSemanticsAction(SemanticsActions.OnClick)
        compose.until { compose.onAllNodesWithText("关于 ", substring = true).fetchSemanticsNodes().isEmpty() }
        // Dismissed, the banner goes and the row keeps its badge instead of the check.
        compose.onNodeWithText("稍后").performSemanticsAction(SemanticsActions.OnClick)
        compose.until { compose.onAllNodesWithText("发现新版本 1.5.0").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("关于我们").assertExists()
        compose.onNodeWithText("立即更新").assertDoesNotExist()
    }
}
