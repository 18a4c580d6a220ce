/*
 * Binds the payout WeChat across the boundary between the app and WeChat, without WeChat being
 * present. setUp registers a package named com.tencent.mm with a fixed signing certificate through
 * Robolectric's package manager. The test taps authorise and captures the intent the SDK starts,
 * then checks its target class and that its state equals the one the server stored for the
 * account. It then builds WeChat's reply: a SendAuth response is sent through MMessageActV2 from a
 * context that reports WeChat's package name, and the intent this produces is run into
 * WechatPayoutCallbackActivity. Finally it ticks the consent box, presses the unlabelled button
 * that becomes enabled, and checks the server's bound WeChat.
 */
package com.obrivex.android.creator

import android.app.Application
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.obrivex.android.TestServer
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.ui.CreatorStudioSection
import com.obrivex.android.ui.WechatPayoutCallbackActivity
import com.obrivex.android.until
import com.obrivex.android.waitFor
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The studio's income page binds the creator's payout WeChat: the app asks WeChat, WeChat answers the callback activity. */
@RunWith(RobolectricTestRunner::class)
class CreatorWechatPayoutTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * The application's shadow records each started activity; `nextStartedActivity` reads them in
     * order.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        FakeAndroidKeyStore.install()
        // WeChat is installed, signed with the certificate the SDK checks for.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            applicationInfo = ApplicationInfo().apply { packageName = "com.tencent.mm" }
            // `signatures` is deprecated on PackageInfo but is still set here for the fake WeChat
            // package. The Signature(String) constructor takes the certificate as hex.
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature(WECHAT_CERTIFICATE))
        })
    }

    @Test
    fun theAuthorizedWechatIsConfirmedAndBoundAtTheServer() {
        val me = signInBeforeStart("13912370061")
        compose.openStudioSection(CreatorStudioSection.Earnings)
        compose.waitFor("授权本人收款微信")
        compose.onNodeWithText("授权本人收款微信").performSemanticsAction(SemanticsActions.OnClick)

        // The SDK asked WeChat to authorise, with the state the server opened.
        var request: Intent? = null
        // `nextStartedActivity` returns null until the SDK has launched something, so this polls
        // until the authorisation request appears.
        compose.until { request = shadowOf(app).nextStartedActivity; request != null }
        // The state the server opened for this account; the request must carry the same value.
        val state = TestServer.server.creator.payouts.getValue(me).state
        assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", request!!.component!!.className)
        assertEquals(state, request!!.getStringExtra("_wxapi_sendauth_req_state"))

        // WeChat answers through the SDK's channel, to the app's wxapi entry (the callback activity).
        val response = Bundle().also {
            // The response carries the same state back, so the callback can be matched to the
            // pending request. The code is what the server receives.
            SendAuth.Resp().apply { code = "wxcode0123456789"; this.state = state }.toBundle(it)
            it.putString("wx_token_key", "com.tencent.mm.openapi.token")
        }
        // Reports WeChat's package name, so the message appears to come from WeChat.
        val wechat = object : ContextWrapper(app) { override fun getPackageName() = "com.tencent.mm" }
        // Addressed to the app's own package, as WeChat's answer would be.
        MMessageActV2.send(wechat, MMessageActV2.Args().apply { targetPkgName = app.packageName; bundle = response })
        val answer = shadowOf(app).nextStartedActivity
        // `setClass` points the sent intent at the callback activity, and `setup()` drives that
        // activity through create, start and resume.
        Robolectric.buildActivity(WechatPayoutCallbackActivity::class.java, answer.setClass(app, WechatPayoutCallbackActivity::class.java)).setup()

        // The code reached the server; the creator confirms the pending WeChat.
        compose.waitFor("待绑定：微信用户 wx***")
        // The confirmation's button (it draws no label) is enabled once the box is ticked.
        val button = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and isEnabled()
        // The ids of the buttons already enabled before the box is ticked. The confirmation button
        // is the one that appears after ticking.
        val before = compose.onAllNodes(button).fetchSemanticsNodes().map { it.id }.toSet()
        compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        compose.until { compose.onAllNodes(button).fetchSemanticsNodes().any { it.id !in before } }
        // `single` fails if more than one new enabled button appears, so the click below cannot
        // hit the wrong one.
        val confirm = compose.onAllNodes(button).fetchSemanticsNodes().single { it.id !in before }.id
        // Matches the button by its semantics id, since it has no text to match on.
        compose.onNode(SemanticsMatcher("the confirmation") { it.id == confirm }).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor("已绑定 微信用户 wx***")
        assertEquals("微信用户 wx***", TestServer.server.creator.payouts.getValue(me).boundWechat)
    }

    /**
     * Holds the hex certificate placed on the fake WeChat package in setUp.
     */
    private companion object {
        /** WeChat's signing certificate: the one the SDK's signature check accepts. */
        const val WECHAT_CERTIFICATE = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499"
    }
}
