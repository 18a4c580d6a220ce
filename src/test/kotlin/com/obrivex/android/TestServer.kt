package com.obrivex.android

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.obrivex.android.platform.AndroidKeyValueStore
import com.obrivex.android.platform.KeyValueStore
import java.net.URI
import org.robolectric.Robolectric
import stubs.server.StandInServer

/**
 * The stand-in server of the test run, on the port that the build reserved and passed to the app
 * as obrivex.gateway. Tests touch [server] before they start the app.
 */
object TestServer {
    val server: StandInServer by lazy {
        StandInServer(URI(System.getProperty("obrivex.gateway")).port).start()
    }
}

/** Map-backed preferences for tests that build PlatformApi themselves (the app's store needs the Android Keystore). */
internal class MemoryStore : KeyValueStore {
    private val values = HashMap<String, Any>()
    override fun getString(key: String) = values[key] as? String
    override fun putString(key: String, value: String) { values[key] = value }
    override fun remove(key: String) { values.remove(key) }
    override fun getLong(key: String, defaultValue: Long) = values[key] as? Long ?: defaultValue
    override fun putLong(key: String, value: Long) { values[key] = value }
}

/** Signs [phone] in the way AuthStore reads it, before the app starts, as a sign-in that accepted the legal documents. */
fun signInBeforeStart(phone: String): String {
    val server = TestServer.server
    val account = server.auth.accountForPhone(phone)
    val session = server.auth.issueSession(account)
    // Its sign-in accepted the legal documents then in force.
    server.misc.consents[account.id] = server.legal.documents.values.map { it.id }.toSet()
    val app = ApplicationProvider.getApplicationContext<Context>()
    AndroidKeyValueStore(app.getSharedPreferences("obrivex", Context.MODE_PRIVATE)).apply {
        putSensitiveString("auth_access_token", session.getValue("accessToken") as String)
        putSensitiveString("auth_refresh_token", session.getValue("refreshToken") as String)
        putString("auth_user_id", account.id)
        putLong("auth_expires_at", System.currentTimeMillis() + 3_600_000L)
    }
    return account.id
}

/** Starts MainActivity (with [intent] when given) and accepts each consent asked until [shown] shows (the shell's bottom bar unless a page that hides it opens first). */
fun ComposeTestRule.startApp(intent: Intent? = null, shown: String = "我的"): MainActivity {
    // A plain start runs on the test clock even where the test drives it by hand from here on; a
    // start with an intent may open a work's page, which never idles, so it keeps the test's clock.
    val handDriven = intent == null && !mainClock.autoAdvance
    if (handDriven) mainClock.autoAdvance = true
    try { return startAppOnTestClock(intent, shown) } finally { if (handDriven) mainClock.autoAdvance = false }
}

private fun ComposeTestRule.startAppOnTestClock(intent: Intent?, shown: String): MainActivity {
    TestServer.server
    val controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java) else Robolectric.buildActivity(MainActivity::class.java, intent)
    val activity = controller.setup().get()
    fun gate() = onAllNodesWithText("同意").fetchSemanticsNodes()
    // The startup gate asks once per process; a signed-in start may ask for updated documents too.
    repeat(3) {
        until(45_000) { gate().isNotEmpty() || onAllNodesWithText(shown).fetchSemanticsNodes().isNotEmpty() }
        if (gate().isEmpty()) return activity
        // 同意 is enabled once the documents are loaded; a failed load is read again as a user would.
        runCatching {
            until(30_000) {
                onAllNodesWithText("重新读取").fetchSemanticsNodes().firstOrNull()?.let { onAllNodesWithText("重新读取").onFirst().performClick() }
                onAllNodes(hasText("同意") and isEnabled()).fetchSemanticsNodes().isNotEmpty() || gate().isEmpty()
            }
        }
        // The gate may close between the look and the tap; the next round looks again once this one has closed.
        runCatching { onAllNodes(hasText("同意") and isEnabled()).onFirst().performClick() }
        runCatching { until(30_000) { gate().isEmpty() } }
    }
    waitFor(shown, 30_000)
    return activity
}
