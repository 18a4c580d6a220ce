package com.obrivex.android.ads

import com.obrivex.android.TestServer
import com.obrivex.android.ui.runtimeRewardBinding
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The reward of a rewarded ad in a running work, as RuntimeGameAdBridge binds it (the bridge itself
 * waits on ComplianceController): the server's authorization names the reward, and the binding that
 * goes to the ad SDK, and from it to the server's reward check, holds only for its own request.
 */
@RunWith(RobolectricTestRunner::class)
class RuntimeRewardTest {
    private fun authorize(): JSONObject {
        val body = JSONObject().put("sessionId", "session-1").put("surface", "ANDROID").put("format", "rewarded").put("placement", "REWARDED")
        val request = Request.Builder().url("${TestServer.server.baseUrl}/api/public/ads/runtime/authorize")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()).getJSONObject("data") }
    }

    @Test
    fun aRewardIsBoundToItsOwnRequestOnly() {
        val first = authorize()
        val binding = runtimeRewardBinding(first.getJSONObject("reward"), first.getString("requestId"))!!
        assertEquals("金币" to 10, binding.name to binding.amount)
        assertEquals(first.getString("requestId"), binding.customData.split(":")[1])
        // Another request's reward is refused.
        assertNull(runtimeRewardBinding(first.getJSONObject("reward"), authorize().getString("requestId")))
    }
}
