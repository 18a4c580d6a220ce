package com.obrivex.android.me

import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.obrivex.android.TestServer
import com.obrivex.android.runtime.AndroidRuntime
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.ui.AppViewModel
import com.obrivex.android.ui.ContactFeedbackScreen
import com.obrivex.android.ui.PrivacyPage
import com.obrivex.android.ui.ProfileScreen
import com.obrivex.android.until
import com.obrivex.android.waitFor
import stubs.server.Post
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The Me pages with the app's own AppViewModel, signed in at the stand-in the way the app's runtime is. */
@RunWith(RobolectricTestRunner::class)
class MeScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server get() = TestServer.server

    @Before
    fun setUp() {
        server
        FakeAndroidKeyStore.install()
    }

    /** Signs the app's runtime in by SMS code; returns the account id. */
    private fun signIn(phone: String): String = runBlocking {
        val rt = AndroidRuntime.get(ApplicationProvider.getApplicationContext())
        val (challengeId, _) = rt.api.loginCaptcha(forSms = true)
        val code = rt.api.sendPhoneCode(phone, challengeId, server.auth.captchaAnswer(challengeId)!!)
        rt.api.verifyPhoneLogin(phone, code).also { rt.authStore.save(it, freshLogin = true) }.userId
    }

    private lateinit var model: AppViewModel

    private fun show(content: @Composable (AppViewModel) -> Unit) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            val vm: AppViewModel = viewModel()
            model = vm
            val ready = vm.ready.collectAsState().value
            // What the app does on coming to the foreground with a session (ForegroundCollector).
            LaunchedEffect(ready) { if (ready) vm.refreshProfile() }
            if (vm.profile.collectAsState().value != null && vm.loggedIn.collectAsState().value) content(vm)
        }
    }

    /** The Me tab's screen as the shell hosts it, shown and in the foreground. */
    private fun showMeTab(onGoCommunity: () -> Unit = {}) = show { vm ->
        ProfileScreen(vm, Modifier.fillMaxSize(), {}, {}, {}, 0.dp, {}, {}, {}, onGoCommunity, {}, {}, {}, 0L, null, {}, {}, visible = true, foreground = true)
    }

    /** Waits for a counter of the Me tab's header to show [value] and taps it (its number and label are one node). */
    private fun openCounter(label: String, value: String) {
        val counter = hasText(label) and hasText(value) and hasClickAction()
        compose.until { compose.onAllNodes(counter).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(counter).performClick()
    }

    private fun latestToast() = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString().orEmpty()

    @Test
    fun feedbackIsSentAndItsReceiptShown() {
        signIn("13900000203")
        show { vm -> ContactFeedbackScreen(vm, {}, {}) }
        compose.waitFor("问题描述")
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("打开作品时黑屏")
        compose.onNodeWithText("提交反馈").performScrollTo().performClick()
        compose.waitFor("回执编号")
        val sent = server.misc.feedback.last()
        assertEquals("打开作品时黑屏", sent["description"])
    }

    @Test
    fun privacyDirectMessagePolicyIsSaved() {
        val me = signIn("13900000204")
        show { vm -> PrivacyPage(vm, loggedIn = true, onRequestLogin = {}) }
        compose.waitFor("谁可以给我发私信")
        compose.onNodeWithText("不允许").performClick()
        compose.until { server.auth.accounts.getValue(me).directMessagePolicy == "NOBODY" }
        compose.until { latestToast() == "账号偏好已保存" }
        assertEquals("NOBODY", model.profile.value?.directMessagePolicy)
    }

    @Test
    fun meTabShowsTheProfileCountsAndTheFollowingList() {
        val author = signIn("13900000205")
        server.auth.accounts.getValue(author).displayName = "被关注的作者"
        val me = signIn("13900000206")
        server.auth.accounts.getValue(me).apply { displayName = "我的名字"; following += author }
        showMeTab()
        compose.waitFor("我的名字")
        openCounter("关注", "1")
        compose.waitFor("我的关注")
        compose.waitFor("被关注的作者")
    }

    @Test
    fun receivedLikesListTheLikerOfAPost() {
        val fan = signIn("13900000207")
        server.auth.accounts.getValue(fan).displayName = "点赞的人"
        val me = signIn("13900000208")
        server.community.posts["me-post-1"] = Post("me-post-1", me).apply { title = "我的帖子标题"; status = "PUBLISHED"; likes += fan; likes += me }
        showMeTab()
        compose.waitFor("获赞")
        compose.onNode(hasText("获赞") and hasClickAction()).performClick()
        compose.waitFor("赞了你的帖子")
        compose.waitFor("点赞的人")
        compose.waitFor("我的帖子标题")
    }

    @Test
    fun aLikedPostOnTheMeTabOpensInTheCommunity() {
        val author = signIn("13900000211")
        val me = signIn("13900000212")
        server.community.posts["me-liked-1"] = Post("me-liked-1", author).apply { title = "我点赞的帖子"; status = "PUBLISHED"; likes += me }
        var wentToCommunity = false
        showMeTab(onGoCommunity = { wentToCommunity = true })
        compose.waitFor("用户$me")
        // The tabs and the posts sit below the header in the tab's lazy list.
        val list = compose.onAllNodes(hasScrollToNodeAction())[0]
        list.performScrollToNode(hasText("社区"))
        compose.onNodeWithText("社区").performClick()
        compose.until { model.myLikedPosts.value.isNotEmpty() }
        list.performScrollToNode(hasText("我点赞的帖子"))
        compose.onNodeWithText("我点赞的帖子").performClick()
        compose.until { wentToCommunity && model.communitySelectedPost.value?.id == "me-liked-1" }
    }

    @Test
    fun aFollowersProfileOpensAndIsFollowed() {
        val fan = signIn("13900000209")
        server.auth.accounts.getValue(fan).displayName = "关注我的人"
        val me = signIn("13900000210")
        server.auth.accounts.getValue(fan).following += me
        showMeTab()
        openCounter("粉丝", "1")
        compose.waitFor("我的粉丝")
        compose.waitFor("关注我的人")
        compose.onNodeWithText("关注我的人").performClick()
        compose.waitFor("+ 关注")
        compose.onNodeWithText("+ 关注").performClick()
        compose.until { fan in server.auth.accounts.getValue(me).following }
        compose.until { latestToast() == "已关注" }
    }
}
