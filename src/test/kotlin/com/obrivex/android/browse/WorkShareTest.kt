package com.obrivex.android.browse

import android.content.ClipboardManager
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.obrivex.android.TestServer
import com.obrivex.android.platform.DEFAULT_WEB_ORIGIN
import com.obrivex.android.ui.WorkShareDialog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Sharing a work by link: copying its web link counts a share at the stand-in. */
@RunWith(RobolectricTestRunner::class)
class WorkShareTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun copyingTheLinkRecordsAShare() {
        val server = TestServer.server
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val vm = signedInViewModel(activity, compose, "13800000702")
        val listing = runBlocking { vm.runtime!!.api.fetchListingBySlug("5") }
        val before = server.works.works.getValue("5").shares
        activity.setContent { WorkShareDialog(listing, {}, vm.workShareRecorder(listing.id)) }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("复制链接").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("复制链接").performScrollTo().performClick()
        compose.onNodeWithText("已复制").assertExists()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("$DEFAULT_WEB_ORIGIN/app/work-5", clipboard.primaryClip!!.getItemAt(0).text.toString())
        compose.waitUntil(10_000) { server.works.works.getValue("5").shares == before + 1 }
    }
}
