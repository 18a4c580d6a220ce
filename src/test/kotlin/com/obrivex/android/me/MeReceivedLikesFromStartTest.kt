/*
 * Seeds a published post by the signed-in user, liked by another account and by the user. It then
 * opens the Me tab's 获赞 counter and waits for the liker's name, the post's title and the like
 * notice.
 */
package com.obrivex.android.me

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import com.obrivex.android.TestServer
import com.obrivex.android.creator.tab
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.startApp
import com.obrivex.android.waitFor
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.Post

/** Signed in, from the app's start: the Me tab's 获赞 lists who liked the user's post. */
@RunWith(RobolectricTestRunner::class)
class MeReceivedLikesFromStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server get() = TestServer.server

    @Before
    fun setUp() {
        server
        FakeAndroidKeyStore.install()
    }

    @Test
    fun theLikerOfAPostIsListed() {
        val fan = server.auth.accountForPhone("13900000207").apply { displayName = "点赞的人" }
        val me = signInBeforeStart("13900000208")
        // likes holds ids: fan.id and my own id.
        server.community.posts["me-post-1"] = Post("me-post-1", me).apply { title = "我的帖子标题"; status = "PUBLISHED"; likes += fan.id; likes += me }
        compose.startApp()
        compose.tab("我的").performClick()
        compose.waitFor("编辑资料")
        // hasClickAction picks the counter over any plain text reading 获赞.
        compose.onNode(hasText("获赞") and hasClickAction()).performClick()
        compose.waitFor("赞了你的帖子")
        compose.waitFor("点赞的人")
        compose.waitFor("我的帖子标题")
    }
}
