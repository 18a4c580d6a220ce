/*
 * Hosts the app's Compose screen and holds startup back until the privacy consent is accepted.
 * onCreate locks portrait, records any work deep link or push click from the launch intent, then
 * shows the consent. Once consent is accepted, startConsentedApp starts push, a
 * notification-permission collector, the update manager and the Compose content. The lateinit
 * updateManager also marks that consented startup has run: onStart, onResume, onStop and onDestroy
 * check it before touching updates, push or interactivity. onNewIntent repeats the intent capture
 * for intents delivered to a running instance.
 */
package com.obrivex.android

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.obrivex.android.platform.WorkDeepLink
import com.obrivex.android.platform.setAndroidAppInteractive
import com.obrivex.android.push.AndroidPush
import com.obrivex.android.ui.MainScaffold
import com.obrivex.android.ui.ObriVexTheme
import com.obrivex.android.update.AndroidUpdateManager
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    internal lateinit var updateManager: AndroidUpdateManager
    /**
     * Registered as a field initializer so it exists before the activity starts, as the result API
     * requires; the callback ignores the grant result and lets push re-read the permission state.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            AndroidPush.refreshPermission()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyShellOrientationPolicy()
        captureWorkDeepLink(intent)
        AndroidPush.captureClick(intent)
        enableEdgeToEdge()
        StartupPrivacyConsent.show(this) {
            startConsentedApp()
            updateManager.onStart()
        }
    }

    private fun startConsentedApp() {
        // Returns early if consent is not accepted or startup already ran, so a repeated call
        // never builds a second update manager, collector or content tree.
        if (!StartupPrivacyConsent.isAccepted(this) || ::updateManager.isInitialized) return
        AndroidPush.startAfterConsent(applicationContext)
        lifecycleScope.launch {
            // The collector runs only while the activity is resumed, so the permission dialog is
            // launched only in the foreground, and collection restarts on each resume.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                AndroidPush.permissionRequest.collect { needsRequest ->
                    if (needsRequest && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        AndroidPush.markPermissionRequested()
                        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }
            }
        }
        updateManager = AndroidUpdateManager(this)
        setAndroidAppInteractive(true)
        setContent {
            ObriVexTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // The status bar uses light appearance exactly when the scaffold does not
                    // report dark icons.
                    MainScaffold(onTopControlsDarkIconsChanged = { darkIcons ->
                        WindowCompat.getInsetsController(window, window.decorView)
                            .isAppearanceLightStatusBars = !darkIcons
                    })
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this newest intent.
        setIntent(intent)
        captureWorkDeepLink(intent)
        AndroidPush.captureClick(intent)
    }

    private fun captureWorkDeepLink(intent: Intent?) {
        val uri = intent?.data ?: return
        val token = when (uri.scheme) {
            "wovoon" -> uri.takeIf { it.host == "app" }?.pathSegments?.firstOrNull()
            "https", "http" -> uri.takeIf {
                (it.host == "www.deeplink-host.example" || it.host == "deeplink-host.example") &&
                    it.pathSegments.size >= 2 && it.pathSegments[0] == "app"
            }?.pathSegments?.get(1)
            else -> null
        } ?: return
        WorkDeepLink.receive(token)
    }

    override fun onStart() {
        super.onStart()
        if (::updateManager.isInitialized) updateManager.onStart()
    }

    override fun onResume() {
        super.onResume()
        if (::updateManager.isInitialized) setAndroidAppInteractive(true)
        if (::updateManager.isInitialized) AndroidPush.startAfterConsent(applicationContext)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        // Marked not interactive before super.onStop, and only if consented startup ran.
        if (::updateManager.isInitialized) setAndroidAppInteractive(false)
        super.onStop()
    }

    override fun onDestroy() {
        if (::updateManager.isInitialized) updateManager.close()
        super.onDestroy()
    }

    private fun applyShellOrientationPolicy() {
        // Lock the activity to portrait at runtime.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

}
