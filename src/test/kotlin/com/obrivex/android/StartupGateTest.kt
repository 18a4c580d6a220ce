/*
 * Drives MainActivity's startup legal gate under Robolectric against the legal documents of the
 * shared TestServer.server. Each test starts the activity with start(), waits for text with
 * waitFor, which runs the main looper meanwhile, and taps 同意, 不同意 or 重新读取. The server object is
 * one lazy instance for the whole run, so a test that publishes a new version or removes a
 * document restores it in a finally block. Consent kept across restarts is checked by destroying
 * the first activity and starting a new one.
 */
package com.obrivex.android

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.server.LegalDocument

@RunWith(RobolectricTestRunner::class)
class StartupGateTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The server's live document registry: whatever is published here is what the gate loads at
     * the next start.
     */
    private val legal = TestServer.server.legal

    /**
     * setup() takes the activity through create, start and resume; the controller is returned so a
     * test can tear the activity down later.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()

    @Test
    fun gateShowsThePublishedDocumentsAndAcceptingOpensTheShellAcrossRestarts() {
        val first = start()
        // Each document is shown with its version, so "Privacy Policy · 1" only matches version 1;
        // waitFor matches a part of the text.
        compose.waitFor("Privacy Policy · 1")
        compose.onNodeWithText("Terms of Service · 1").assertExists()
        compose.onNodeWithText("同意").performClick()
        compose.waitFor("我的")
        first.pause().stop().destroy()

        // The stored receipt matches the published versions, so the next start skips the choice.
        start()
        compose.waitFor("我的")
        compose.onNodeWithText("同意").assertDoesNotExist()
    }

    @Test
    fun aNewVersionAsksAgain() {
        val first = start()
        compose.waitFor("Privacy Policy · 1")
        compose.onNodeWithText("同意").performClick()
        compose.waitFor("我的")
        first.pause().stop().destroy()
        val previous = legal.documents.getValue("PRIVACY")
        // The new version "2" differs from the receipt stored when version 1 was accepted, so the
        // next start shows the gate again with "Privacy Policy · 2".
        legal.publish(previous.copy(version = "2", contentHtml = previous.contentHtml + "<p>Changed.</p>"))
        try {
            start()
            compose.waitFor("Privacy Policy · 2")
        } finally {
            // Puts version 1 back even when the wait fails, so later tests find the documents they
            // expect.
            legal.publish(previous)
        }
    }

    @Test
    fun decliningFinishesTheActivity() {
        val activity = start().get()
        compose.waitFor("Privacy Policy · 1")
        compose.onNodeWithText("不同意").performClick()
        // Lets the click be handled before isFinishing is read.
        compose.waitForIdle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aServerErrorShowsTheRetryMessage() {
        // With TERMS removed, the gate's load fails and shows the retry message. The !! throws if
        // TERMS was already missing.
        val terms: LegalDocument = legal.documents.remove("TERMS")!!
        try {
            start()
            compose.waitFor("隐私政策暂时无法加载")
            compose.onNodeWithText("重新读取").assertExists()
            // Published before the retry tap, so the reload finds both documents.
            legal.publish(terms)
            compose.onNodeWithText("重新读取").performClick()
            compose.waitFor("Terms of Service · 1")
        } finally {
            legal.publish(terms)
        }
    }
}
