/*
 * Uploads a profile banner through the gallery picker, first with bytes the server refuses, then
 * with the bytes named jpeg, which it accepts. pickBanner registers the bytes under a content URI
 * with Robolectric's content resolver and opens the picker. It then waits for the started activity
 * and answers it with RESULT_OK and that URI, so the app reads exactly those bytes. The refusal
 * shows only as a toast while the account's bannerUrl stays empty. The accepted upload shows as a
 * non-blank bannerUrl.
 */
package com.obrivex.android.me

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obrivex.android.MainActivity
import com.obrivex.android.TestServer
import com.obrivex.android.creator.tab
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.startApp
import com.obrivex.android.until
import com.obrivex.android.waitFor
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Signed in, from the app's start: Me → 编辑资料 → 更换背景 → 从相册选择 uploads the picked picture as the
 * profile's banner; a file that is no picture is refused by the server first.
 */
@RunWith(RobolectricTestRunner::class)
class MeBannerFromStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server get() = TestServer.server

    @Before
    fun setUp() {
        server
        FakeAndroidKeyStore.install()
    }

    private fun latestToast() = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString().orEmpty()

    /** Picks [bytes] from the gallery for the banner, as the system picker answers. */
    private fun pickBanner(activity: MainActivity, name: String, bytes: ByteArray) {
        val picture = Uri.parse("content://gallery/$name")
        // The bytes are registered before the picker opens, so the app can read the URI as soon as
        // the result arrives.
        shadowOf(activity.contentResolver).registerInputStream(picture, ByteArrayInputStream(bytes))
        compose.onNodeWithText("更换背景").performClick()
        compose.onNodeWithText("从相册选择").performClick()
        // The picker's launch can land after the click returns, and receiveResult needs the
        // started intent, so the test waits for it.
        compose.until { shadowOf(activity).peekNextStartedActivityForResult() != null }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picture))
    }

    @Test
    fun aPickedPictureBecomesTheBanner() {
        val me = signInBeforeStart("13900000305")
        val activity = compose.startApp()
        compose.tab("我的").performClick()
        compose.waitFor("编辑资料")
        compose.onNodeWithText("编辑资料").performClick()
        compose.waitFor("编辑主页")
        pickBanner(activity, "not-a-picture", byteArrayOf(1, 2, 3, 4))
        compose.until { latestToast().contains("文件内容与类型不符") }
        // An empty bannerUrl shows that nothing was stored for the refused file.
        assertEquals("", server.auth.accounts.getValue(me).bannerUrl)
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte(), 0, 16, 'J'.code.toByte(), 'F'.code.toByte(), 'I'.code.toByte(), 'F'.code.toByte(), 0)
        pickBanner(activity, "banner", jpeg)
        compose.until { server.auth.accounts.getValue(me).bannerUrl.isNotBlank() }
    }
}
