package com.obrivex.android.browse

import android.app.DownloadManager
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.unit.dp
import com.obrivex.android.TestServer
import com.obrivex.android.ui.homeStoreAppDetailPage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A work's page on Home: its APK button hands the stand-in's package link to the system downloader. */
@RunWith(RobolectricTestRunner::class)
class HomeApkDownloadTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    // The page's vote bar re-reads its state every 15 s while shown, so the test clock runs by hand.
    private fun waitUntil(condition: () -> Boolean) =
        compose.waitUntil(20_000) { compose.mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idle(); condition() }

    @Test
    fun theApkButtonQueuesTheWorksPackage() {
        val server = TestServer.server
        server.works.works.getValue("12").apk = true
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val vm = signedInViewModel(activity, compose, "13800000712")
        val listing = runBlocking { vm.runtime!!.api.fetchListingBySlug("12") }
        val manager = activity.getSystemService(DownloadManager::class.java)!!
        val downloads = shadowOf(manager)
        // Robolectric numbers its downloads from 0, the system from 1: one earlier download stands
        // in for the system's count.
        manager.enqueue(DownloadManager.Request(Uri.parse("https://127.0.0.1/earlier.apk")))
        compose.mainClock.autoAdvance = false
        activity.setContent {
            homeStoreAppDetailPage(
                vm, Modifier, listing, null, false, false, false, false, emptyList(), false, null, true,
                {}, {}, {}, {}, {}, {}, {}, {}, {}, { _, _, _, _, _ -> }, { _, _ -> }, 0.dp, {}, {}, {}, false, {}, false,
            )
        }
        waitUntil { compose.onAllNodesWithText("下载 Android 安装包").fetchSemanticsNodes().isNotEmpty() }
        // The button may lie below the screen's edge: its click action is run directly.
        compose.onNodeWithText("下载 Android 安装包").performSemanticsAction(SemanticsActions.OnClick)
        waitUntil { downloads.requestCount == 2 }
        val uri = shadowOf(downloads.getRequest(1)).uri
        assertEquals("https", uri.scheme)
        assertEquals("/api/public/apk/12.apk", uri.path)
    }
}
