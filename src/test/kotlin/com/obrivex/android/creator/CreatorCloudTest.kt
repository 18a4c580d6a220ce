/*
 * Covers two routes into the cloud service: creating a collection for a seeded published web work,
 * and reaching the service from the tutorial section's cloud card. Only the work is seeded, so the
 * collection exists only if the UI creates it. The test then polls the server map and scrolls the
 * refreshed list to the new name. The tutorial test ends once the service's picker of published
 * web works shows.
 */
package com.obrivex.android.creator

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.ui.CreatorStudioSection
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.obrivex.android.TestServer
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.until
import com.obrivex.android.waitFor
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The studio's cloud service from the app's start (More tab → 创作者中心 → 作品云服务). */
@RunWith(RobolectricTestRunner::class)
class CreatorCloudTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = TestServer.server

    @Before
    fun setUp() = FakeAndroidKeyStore.install()

    /**
     * Resets Coil's process-wide image loader between tests.
     */
    @OptIn(coil3.annotation.DelicateCoilApi::class)
    @After
    fun tearDown() = coil3.SingletonImageLoader.reset()

    @Test
    fun anAuthorCreatesACloudCollectionForAPublishedWebWork() {
        val me = signInBeforeStart("13912370044")
        // Seeds a published work owned by the signed-in account, so the cloud page has a work to
        // attach collections to.
        server.works.works["w-cloud-1"] = stubs.server.Work("w-cloud-1", "排行榜", "tool", me, "2026-01-01T00:00:00Z")
        compose.openStudioSection(CreatorStudioSection.Cloud)
        // If the create button never shows, the semantics tree is printed before the error is
        // rethrown.
        runCatching { compose.waitFor("新建数据集合") }.onFailure { println(compose.onRoot().printToString(Int.MAX_VALUE)); throw it }
        compose.onNodeWithText("新建数据集合").performClick()
        compose.waitFor("集合名称")
        // The name field is taken as the last node with a set-text action, which is the dialog's
        // field when the dialog is open.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("scores")
        compose.onNodeWithText("创建").performClick()
        compose.waitFor("确认")
        compose.onNodeWithText("确认").performClick()
        // The work has no cloud entry until the server creates one, so `== true` treats the
        // missing map as not yet done.
        compose.until { server.creator.cloud["w-cloud-1"]?.get("collections")?.containsKey("scores") == true }
        // The refreshed list shows the new collection below its create button.
        compose.until { runCatching { compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText("scores")) }.isSuccess }
    }

    @Test
    fun theTutorialsCloudCardOpensTheCloudService() {
        signInBeforeStart("13912370044")
        compose.openStudioSection(CreatorStudioSection.Tutorial)
        compose.waitFor("给作品加云功能", 60_000)
        // Clicked by its semantics action, which works even if the card lies under the bottom bar.
        compose.onNodeWithText("给作品加云功能").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor("按作品需要添加云功能")
        // The cloud card's action may sit below the fold, so the list is scrolled to it first.
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText("添加 AI 能力 / 云函数"))
        compose.onNodeWithText("添加 AI 能力 / 云函数").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor("选择已发布的网页作品", 60_000)
    }
}
