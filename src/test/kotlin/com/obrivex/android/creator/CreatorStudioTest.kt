/*
 * Composes the studio screen and the competition hub directly in a bare ComponentActivity,
 * bypassing the app's own start. One test runs as a guest, the other signed in. `showStudio` marks
 * the app interactive and hosts CreatorStudioScreen with its own AppViewModel and no-op callbacks.
 * `signIn` completes an SMS login through the runtime's API: it fetches a captcha challenge,
 * answers it with the test server's stored answer, requests a phone code, verifies it, and saves
 * the session. The key store and session must be set up before `setContent`, because the view
 * model is created there.
 */
package com.obrivex.android.creator

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obrivex.android.TestServer
import com.obrivex.android.platform.setAndroidAppInteractive
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.runtime.provideAppRuntime
import com.obrivex.android.waitFor
import kotlinx.coroutines.runBlocking
import com.obrivex.android.ui.AppViewModel
import com.obrivex.android.ui.CompetitionHub
import com.obrivex.android.ui.CompetitionNavigation
import com.obrivex.android.ui.CreatorStudioScreen
import com.obrivex.android.ui.CreatorStudioSection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The creator studio as a guest sees it (the screen composed directly). */
@RunWith(RobolectricTestRunner::class)
class CreatorStudioTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun showStudio(section: CreatorStudioSection) {
        // In the foreground, as MainActivity marks the app once the startup gate is passed.
        setAndroidAppInteractive(true)
        // `viewModel()` scopes the AppViewModel to this activity. `loggedIn` and `profile` are
        // collected as state, so the screen recomposes whenever they change.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            val vm: AppViewModel = viewModel()
            val loggedIn by vm.loggedIn.collectAsState()
            val profile by vm.profile.collectAsState()
            // Every navigation callback is a no-op, so the test only checks what the studio itself
            // shows.
            CreatorStudioScreen(
                vm = vm, loggedIn = loggedIn, profile = profile, initialSection = section,
                onClose = {}, onRequireLogin = {}, onOpenSettings = {}, openWork = {},
                onOpenWorkPlayer = {}, onOpenWork = { _, _ -> },
            )
        }
    }

    /** Signs [phone] in by SMS before the app's view model starts; gives the account id. */
    private fun signIn(phone: String): String = runBlocking {
        val server = TestServer.server
        FakeAndroidKeyStore.install()
        val rt = provideAppRuntime()
        // The SMS flow first needs a captcha challenge. Its answer comes from the test server, and
        // `!!` fails the test if the server holds none for that id.
        val (challengeId, _) = rt.api.loginCaptcha(forSms = true)
        val code = rt.api.sendPhoneCode(phone, challengeId, server.auth.captchaAnswer(challengeId)!!)
        // The session is saved as a fresh login, and the account id is returned for the server
        // lookups that follow.
        rt.api.verifyPhoneLogin(phone, code).also { rt.authStore.save(it, freshLogin = true) }.userId
    }

    @Test
    fun aGuestSeesTheOverviewAndOpensTheServicesAndThePublishGuide() {
        TestServer.server
        FakeAndroidKeyStore.install()
        // The runtime outlives a test; a session left by another one ends here.
        runBlocking { provideAppRuntime().authStore.logout() }
        showStudio(CreatorStudioSection.Overview)
        compose.waitFor("登录账号，进入工作台")
        // The services entry may be off screen, so it is scrolled into view before the click.
        compose.onNodeWithText("作品服务").performScrollTo().performClick()
        compose.waitFor("创作空间")
        compose.onNodeWithText("创作空间").performClick()
        compose.waitFor("在电脑完成上传")
    }

    @Test
    fun aVoterListsTheCompetitionsOpensTheEntriesVotesAndIsSentToPublishAnEntry() {
        val id = signIn("13900000222")
        // Counts calls of the hub's third callback, the one the test treats as publishing.
        var publish = 0
        setAndroidAppInteractive(true)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            val vm: AppViewModel = viewModel()
            CompetitionHub(remember { CompetitionNavigation() }, {}, { publish++ }, {}, viewerId = id, onLogin = {}, vm = vm)
        }
        compose.waitFor("冬季创作赛")
        compose.onNodeWithText("冬季创作赛").performClick()
        compose.waitFor("参赛标签：冬季赛")
        compose.onNodeWithText("反馈作品").performClick()
        compose.waitFor("作品 1")
        // The voter starts with three votes. After one vote, the server's tally for this voter in
        // competition c1 must sum to 1.
        compose.waitFor("剩余 3 票")
        compose.onAllNodesWithText("投一票").onFirst().performScrollTo().performClick()
        runCatching { compose.waitFor("我投了 1 票") }.onFailure { println(compose.onRoot().printToString(Int.MAX_VALUE)); throw it }
        assertEquals(1, TestServer.server.creator.competitions.getValue("c1").votes.getValue(id).values.sum())
        // Entering is publishing a work with the competition's tag: the hub hands over to the studio's publishing.
        compose.onNodeWithText(" 参赛", substring = true).performClick()
        assertTrue(publish == 1)
    }
}
