/*
 * Checks the push setup that app start and MainActivity perform. The first test reads the
 * installed package's declared components, including disabled ones, and requires each vendor push
 * component to exist and be disabled before consent. The second builds MainActivity from
 * push-click extras and checks what PushNavigation.pending holds afterwards: the parsed
 * destination after a valid click, and null after a click with a malformed recipient.
 */
package com.obrivex.android.push

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import com.obrivex.android.MainActivity
import com.obrivex.android.WovanApp
import com.obrivex.android.platform.PushDestination
import com.obrivex.android.platform.PushNavigation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushStartTest {
    private val server = com.obrivex.android.TestServer.server

    @Test
    fun appStartDisablesEveryPushComponentItToggles() {
        // WovanApp.onCreate has run: it toggles these by name, so each must be declared.
        val app = ApplicationProvider.getApplicationContext<WovanApp>()
        // MATCH_DISABLED_COMPONENTS keeps disabled components in the lists, and orEmpty covers a
        // category with no entries.
        val declared = app.packageManager.getPackageInfo(
            app.packageName,
            PackageManager.GET_ACTIVITIES or PackageManager.GET_RECEIVERS or PackageManager.GET_SERVICES or
                PackageManager.GET_PROVIDERS or PackageManager.MATCH_DISABLED_COMPONENTS,
        ).run { listOf(activities, receivers, services, providers).flatMap { it.orEmpty().map { info -> info.name } } }
        // Each name is checked twice: it must be declared in the manifest, and its enabled state
        // must read DISABLED.
        listOf(
            "com.vivo.push.sdk.service.CommandClientService", "com.obrivex.android.push.WovoonVivoPushReceiver",
            "com.obrivex.android.push.WovoonXiaomiPushReceiver", "com.xiaomi.push.service.XMPushService",
            "com.xiaomi.push.service.XMJobService", "com.xiaomi.mipush.sdk.PushMessageHandler",
            "com.xiaomi.mipush.sdk.MessageHandleService", "com.xiaomi.push.service.receivers.PingReceiver",
            "com.xiaomi.mipush.sdk.NotificationClickedActivity", "com.obrivex.android.push.WovoonHuaweiMessageService",
            "com.huawei.hms.support.api.push.PushReceiver", "com.huawei.hms.support.api.push.PushMsgReceiver",
            "com.huawei.hms.support.api.push.service.HmsMsgService", "com.huawei.hms.support.api.push.PushProvider",
            "com.obrivex.android.push.WovoonHonorMessageService", "com.heytap.msp.push.service.DataMessageCallbackService",
            "com.heytap.msp.push.service.CompatibleDataMessageCallbackService",
        ).forEach { name ->
            assertTrue(name, name in declared)
            // Push is off before consent, the Xiaomi list included.
            assertEquals(name, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.packageManager.getComponentEnabledSetting(ComponentName(app.packageName, name)))
        }
    }

    @Test
    fun pushClickExtrasOpenTheirTarget() {
        // The extras a push click puts on the launch intent, with a fixed conversation id.
        fun click(recipient: String) = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra("target", "conversation")
            .putExtra("recipientUserId", recipient)
            .putExtra("conversationId", "conv-42")
        // Only create() runs, which is enough for the activity to read its starting intent.
        Robolectric.buildActivity(MainActivity::class.java, click("user-7")).create().use { controller ->
            assertEquals(PushDestination("user-7", "conv-42"), PushNavigation.pending.value)
            // The extras are taken off the intent, so a recreated activity doesn't open it again.
            assertFalse(controller.get().intent.hasExtra("target"))
            // A later click with a recipient id that isn't one clears the target.
            controller.newIntent(click("../etc"))
            assertEquals(null, PushNavigation.pending.value)
        }
    }
}
