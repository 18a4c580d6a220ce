/*
 * Publishes a post whose body links to the web origin's /legal/PRIVACY path, opens it from the 社区
 * tab, taps the link and confirms leaving. It then checks that the app started
 * LegalDocumentActivity. Robolectric only records started activities, so the test takes the intent
 * from the application's shadow and builds the activity from it. Only then can the document's
 * 当前生效版本 and its title be awaited.
 */
package com.obrivex.android.me

import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.obrivex.android.TestServer
import com.obrivex.android.platform.DEFAULT_WEB_ORIGIN
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.startApp
import com.obrivex.android.ui.LegalDocumentActivity
import com.obrivex.android.waitFor
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * From the app's start: a post's link to the published privacy policy, once leaving is confirmed,
 * opens LegalDocumentActivity, which shows the stand-in's document in force.
 */
@RunWith(RobolectricTestRunner::class)
class MeLegalDocumentFromStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server get() = TestServer.server

    @Before
    fun setUp() {
        server
        FakeAndroidKeyStore.install()
    }

    @Test
    fun aLinkToThePrivacyPolicyOpensTheDocument() {
        val link = DEFAULT_WEB_ORIGIN.replace("http://", "https://") + "/legal/PRIVACY"
        // A null first argument with draft = false publishes the post; !! fails the test at once
        // if save returns null.
        server.community.save(null, server.auth.accountForPhone("13900000308").id, buildJsonObject {
            put("title", JsonPrimitive("协议链接帖子"))
            put("contentHtml", JsonPrimitive("<p><a href=\"$link\">查看隐私政策</a></p>"))
        }, draft = false)!!
        compose.startApp()
        // isSelectable picks the bottom bar's 社区 item over other nodes with that text.
        compose.onNode(isSelectable() and hasText("社区")).performClick()
        compose.waitFor("协议链接帖子"); compose.onNodeWithText("协议链接帖子").performClick()
        // The post's body (the feed's card below it shows the same text as its summary).
        compose.waitFor("查看隐私政策"); compose.onNode(hasText("查看隐私政策") and !hasClickAction()).performTouchInput { click(Offset(1f, 1f)) }
        // The confirmation shows the full link before 离开 is pressed.
        compose.waitFor(link)
        compose.onNodeWithText("离开").performClick()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The intent the app asked to start, read from the application's shadow; the assertion
        // checks its component class.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(LegalDocumentActivity::class.java.name, opened.component?.className)
        // setup() creates, starts and resumes the activity, so the empty compose rule can find its
        // content.
        Robolectric.buildActivity(LegalDocumentActivity::class.java, opened).setup()
        compose.waitFor("当前生效版本")
        compose.waitFor("隐私政策")
    }
}
