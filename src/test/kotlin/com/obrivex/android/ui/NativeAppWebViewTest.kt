/*
 * Hosts NativeAppWebView in a Robolectric ComponentActivity with its html taken from a
 * mutableStateOf. The test waits for a WebView to appear, then changes the state to trigger
 * recomposition. It then checks that exactly one WebView remains, that it was not destroyed and
 * that it last loaded INLINE_ENTRY_URL.
 */
package com.obrivex.android.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.obrivex.android.until
import com.obrivex.android.webViews
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The native WebView host: new inline html is shown in a live WebView, not in the one its change destroyed. */
@RunWith(RobolectricTestRunner::class)
class NativeAppWebViewTest {
    /**
     * An empty compose rule, since the test sets content on an activity it builds itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun changedInlineHtmlLoadsInALiveWebView() {
        val html = mutableStateOf("<p>一</p>")
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { NativeAppWebView(Modifier, null, html = html.value) }
        compose.until { webViews(activity.window.decorView).isNotEmpty() }
        html.value = "<p>二</p>"
        compose.waitForIdle()
        // single() also asserts that the change left exactly one WebView in the view tree.
        val web = webViews(activity.window.decorView).single()
        assertFalse(shadowOf(web).wasDestroyCalled())
        // Inline html is shown by loading INLINE_ENTRY_URL rather than the html text as the URL.
        assertEquals(INLINE_ENTRY_URL, shadowOf(web).lastLoadedUrl)
    }
}
