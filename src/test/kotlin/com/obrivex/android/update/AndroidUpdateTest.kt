/*
 * UpdateFromStartHarness puts an HttpsFront in front of the shared server. Through system
 * properties, it points the app's gateway and the JVM trust store at that front before a test
 * starts, then restores the properties and stops the front afterwards. Subclasses set
 * server.release.android and start the app. They then call downloadAsTheSystemDoes, which fetches
 * the queued URL over TLS into the requested destination and marks the request successful. One
 * test checks that a verified APK reaches the installer as a content URI; the other checks that a
 * mismatched published hash deletes the file and starts no installer.
 */
package com.obrivex.android.update

import android.app.DownloadManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.obrivex.android.MainActivity
import com.obrivex.android.creator.tab
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.startApp
import com.obrivex.android.until
import com.obrivex.android.waitFor
import com.obrivex.android.ui.AppUpdatePhase
import android.os.Looper
import java.io.File
import java.time.Duration
import java.net.URL
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.AndroidRelease
import stubs.server.HttpsFront

/** The app started against the stand-in behind https (the updater accepts only https addresses). */
abstract class UpdateFromStartHarness {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * The server object is shared across tests; each test sets its own release on it.
     */
    protected val server = com.obrivex.android.TestServer.server
    /**
     * Started when the test instance is constructed and stopped in stop().
     */
    protected val https = HttpsFront(server).start()
    /**
     * Declared before init, so property initializers run first and capture each property's value
     * from before this test overwrites it.
     */
    private val saved = listOf("obrivex.gateway", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword")
        .associateWith { System.getProperty(it) }
    /**
     * 64 KiB of fixed bytes, byte i being (i*31+7) truncated to a byte: i=0 gives 7, i=1 gives 38.
     */
    protected val apk = ByteArray(64 * 1024) { (it * 31 + 7).toByte() }

    init {
        // Set in init, so the values are in place before the compose rule and the test start the
        // app.
        System.setProperty("obrivex.gateway", https.baseUrl)
        System.setProperty("javax.net.ssl.trustStore", https.trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", HttpsFront.PASSWORD)
    }

    @Before
    fun setUp() = FakeAndroidKeyStore.install()

    @After
    fun stop() {
        // A null saved value means the property was absent, so it is cleared; System.setProperty
        // would throw on null.
        saved.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
        https.stop()
    }

    /** Plays the device's DownloadManager: fetches the enqueued address into its destination. */
    protected fun downloadAsTheSystemDoes(activity: MainActivity): File {
        // The shadow DownloadManager records enqueued requests without fetching anything.
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // Waits until the app has queued exactly one download.
        compose.until(20_000) { downloads.requestCount == 1 }
        // Robolectric numbers its downloads from 0.
        val request = shadowOf(downloads.getRequest(0))
        // Builds trust from the front's PKCS12 store for this one connection rather than relying
        // on the JVM default context.
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
            init(KeyStore.getInstance("PKCS12").apply {
                https.trustStore.inputStream().use { load(it, HttpsFront.PASSWORD.toCharArray()) }
            })
        }
        val connection = URL(request.uri.toString()).openConnection() as HttpsURLConnection
        connection.sslSocketFactory = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory
        // Writes to the destination the app asked for, so the app finds the file there.
        val file = File(request.destination.path!!)
        connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
        // Marks the request complete so the app's polling sees a finished download.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        return file
    }
}

/** From the app's start, a mandatory release is downloaded, verified and handed to the installer. */
@RunWith(RobolectricTestRunner::class)
class AndroidUpdateTest : UpdateFromStartHarness() {
    @Test
    fun mandatoryReleaseIsDownloadedVerifiedAndHandedToTheInstaller() {
        // Release with version code 51 and forceUpdate; the installer URI below names the file
        // after that code.
        server.release.android = AndroidRelease(51, "1.4.0", apk, forceUpdate = true)
        // Accepting the startup gate starts the activity's update manager.
        val activity = compose.startApp()
        // Allows package installs so the app may start the installer.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        val apkFile = downloadAsTheSystemDoes(activity)
        // The manager polls the download on a timer: the main looper's clock is moved on while it waits.
        compose.until(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900)); shadowOf(activity).peekNextStartedActivity() != null }
        // nextStartedActivity removes the intent that peekNextStartedActivity only looked at.
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content://com.obrivex.android.fileprovider/downloads/skylark-51.apk", installer.data.toString())
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The APK passed on is byte-for-byte the one the server published.
        assertTrue(apkFile.readBytes().contentEquals(apk))
        assertEquals(AppUpdatePhase.READY_TO_INSTALL, activity.updateManager.state.value.phase)
    }
}

/** From the app's start, settings' update section offers a new release; its download with a wrong hash is refused and deleted. */
@RunWith(RobolectricTestRunner::class)
class AndroidUpdateHashTest : UpdateFromStartHarness() {
    @Test
    fun downloadWithAWrongHashIsRefused() {
        // The published hash is 64 hex characters that do not match the APK; autoDownload false
        // means the download starts only from the settings button.
        server.release.android = AndroidRelease(52, "1.4.1", apk, autoDownload = false, publishedSha256 = "ab".repeat(32))
        val activity = compose.startApp()
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        compose.tab("更多").performClick()
        compose.onNodeWithContentDescription("菜单").performClick()
        compose.waitFor("关于我们")
        compose.onNodeWithContentDescription("设置").performClick()
        // The offer text carries the release's version name.
        compose.waitFor("发现新版本 1.4.1")
        // The settings' update section offers the release under its notice (About offers it too).
        compose.onNodeWithText("立即更新").performScrollTo().performClick()
        val apkFile = downloadAsTheSystemDoes(activity)
        // Waits up to 20 s for the integrity-failure message after the download is marked
        // complete.
        compose.waitFor("APK 完整性校验失败，已删除安装包", 20_000)
        assertFalse(apkFile.exists())
        // Only ACTION_VIEW counts as an installer start, so other started activities do not fail
        // the test.
        assertNull(shadowOf(activity).peekNextStartedActivity()?.takeIf { it.action == Intent.ACTION_VIEW })
    }
}
