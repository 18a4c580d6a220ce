package com.obrivex.android.me

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import com.obrivex.android.TestServer
import com.obrivex.android.creator.tab
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.startApp
import com.obrivex.android.ui.AppViewModel
import com.obrivex.android.until
import com.obrivex.android.waitFor
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.Post
import stubs.server.Work
import stubs.server.isoNow

/**
 * Signed in, from the app's start: the Me tab shows the account's profile, its works tab lists the
 * user's published work, the membership card what the stand-in answers, and a post the user liked, on the community tab, opens in the Community.
 */
@RunWith(RobolectricTestRunner::class)
class MeProfileFromStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server get() = TestServer.server

    @Before
    fun setUp() {
        server
        FakeAndroidKeyStore.install()
    }

    @Test
    fun theCollectionsListTheWorkAndTheLikedPost() {
        val author = server.auth.accountForPhone("13900000301").id
        val me = signInBeforeStart("13900000302")
        server.works.works["me-work-1"] = Work("me-work-1", "我发布的作品", "puzzle", me, isoNow())
        server.community.posts["me-liked-1"] = Post("me-liked-1", author).apply { title = "我点赞的帖子"; status = "PUBLISHED"; likes += me }
        val vm = ViewModelProvider(compose.startApp())[AppViewModel::class.java]
        compose.tab("我的").performClick()
        compose.waitFor("编辑资料")
        // The collection tabs and their items sit below the header in the tab's lazy list; the list
        // is known by its node, since scrolling takes the header out of composition.
        val listId = compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("扫一扫"))).fetchSemanticsNode().id
        val list = compose.onNode(SemanticsMatcher("the Me tab's list") { it.id == listId })
        compose.until(60_000) { runCatching { list.performScrollToNode(hasText("我发布的作品")) }.isSuccess }
        // The membership card ends the list: the stand-in knows no membership and no payment.
        list.performScrollToNode(hasText("会员状态"))
        compose.waitFor("未开通")
        list.performScrollToNode(hasText("可用余额"))
        compose.waitFor("¥0.00")
        list.performScrollToNode(hasText("社区"))
        // The community collection's tab, not the bottom bar's.
        compose.onNode(hasText("社区") and !isSelectable()).performClick()
        compose.until { runCatching { list.performScrollToNode(hasText("我点赞的帖子")) }.isSuccess }
        compose.onNodeWithText("我点赞的帖子").performClick()
        compose.until { vm.communitySelectedPost.value?.id == "me-liked-1" }
        compose.waitFor("我点赞的帖子")
    }
}
