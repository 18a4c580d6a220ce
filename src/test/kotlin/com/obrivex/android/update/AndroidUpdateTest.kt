package com.obrivex.android.update

import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import com.obrivex.android.MainActivity
import com.obrivex.android.ui.AppUpdatePhase
import java.io.File
import java.net.URL
import java.security.KeyStore
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.AndroidRelease
import stubs.server.HttpsFront

@RunWith(RobolectricTestRunner::class)
class AndroidUpdateTest {
    private val server = com.obrivex.android.TestServer.server
    // The updater accepts only https addresses.
    private val https = HttpsFront(server).start()
    private val saved = listOf("obrivex.gateway", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword")
        .associateWith { System.getProperty(it) }
    private val apk = ByteArray(64 * 1024) { (it * 31 + 7).toByte() }

    init {
        System.setProperty("obrivex.gateway", https.baseUrl)
        System.setProperty("javax.net.ssl.trustStore", https.trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", HttpsFront.PASSWORD)
    }

    @After
    fun stop() {
        saved.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
        https.stop()
    }

    @Test
    fun mandatoryReleaseIsDownloadedVerifiedAndHandedToTheInstaller() {
        server.release.android = AndroidRelease(51, "1.4.0", apk, forceUpdate = true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // As MainActivity does once the policies are accepted.
        val manager = AndroidUpdateManager(activity)
        manager.onStart()
        val apkFile = downloadAsTheSystemDoes(activity)
        waitFor("installer") { shadowOf(activity).peekNextStartedActivity() != null }
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content://com.obrivex.android.fileprovider/downloads/skylark-51.apk", installer.data.toString())
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(apkFile.readBytes().contentEquals(apk))
        assertEquals(AppUpdatePhase.READY_TO_INSTALL, manager.state.value.phase)
        manager.close()
    }

    @Test
    fun downloadWithAWrongHashIsRefused() {
        server.release.android = AndroidRelease(52, "1.4.1", apk, autoDownload = false, publishedSha256 = "ab".repeat(32))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        val manager = AndroidUpdateManager(activity)
        // The user's "update" in settings.
        manager.startUpdate()
        val apkFile = downloadAsTheSystemDoes(activity)
        waitFor("refusal") { manager.state.value.phase == AppUpdatePhase.ERROR }
        assertEquals("APK 完整性校验失败，已删除安装包", manager.state.value.errorMessage)
        assertFalse(apkFile.exists())
        assertNull(shadowOf(activity).peekNextStartedActivity())
        manager.close()
    }

    /** Plays the device's DownloadManager: fetches the enqueued address into its destination. */
    private fun downloadAsTheSystemDoes(activity: MainActivity): File {
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        waitFor("download request") { downloads.requestCount == 1 }
        // Robolectric numbers its downloads from 0.
        val request = shadowOf(downloads.getRequest(0))
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
            init(KeyStore.getInstance("PKCS12").apply {
                https.trustStore.inputStream().use { load(it, HttpsFront.PASSWORD.toCharArray()) }
            })
        }
        val connection = URL(request.uri.toString()).openConnection() as HttpsURLConnection
        connection.sslSocketFactory = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory
        val file = File(request.destination.path!!)
        connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
        request.status = DownloadManager.STATUS_SUCCESSFUL
        return file
    }

    private fun waitFor(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "no $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
            Thread.sleep(20)
        }
    }
}
