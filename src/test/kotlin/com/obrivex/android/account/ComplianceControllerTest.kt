/*
 * Exercises ComplianceController's real-name check, metered play start and heartbeat against the
 * test server through a PlatformApi that has signed in by SMS. Each test makes its controller on
 * one shared single-thread dispatcher and calls the controller only inside withContext on that
 * dispatcher. Its state and play flows are awaited from the runBlocking thread under timeouts.
 * Faults come either from a ComplianceApi that delegates to the real client with `by` and
 * overrides one call, or from changing the server's quota map while a run is open.
 */
package com.obrivex.android.account

import com.obrivex.android.TestServer
import com.obrivex.android.platform.ComplianceApi
import com.obrivex.android.platform.ComplianceFailure
import com.obrivex.android.platform.ComplianceHeartbeat
import com.obrivex.android.platform.ComplianceIdentityInput
import com.obrivex.android.platform.ComplianceIdentityStatus
import com.obrivex.android.platform.PlatformApi
import com.obrivex.android.platform.complianceFailureMessage
import com.obrivex.android.ui.ComplianceController
import java.io.IOException
import java.time.LocalDate
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Real-name check, metered run and play-time heartbeat: ComplianceController over PlatformApi against the
 * stand-in (the shell's player would run the work in a WebView, which Robolectric has no APK for).
 */
@RunWith(RobolectricTestRunner::class)
class ComplianceControllerTest {
    private val server = TestServer.server
    // The controller assumes one thread for its scope and its callers.
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /**
     * Signs in, authenticates, checks that the account starts UNVERIFIED with the gate required,
     * submits a name with an identity number built from birth, and waits until it is verified with
     * no error and no gate. wrap puts a test's own ComplianceApi between the controller and the
     * platform client; the unwrapped client is returned as well.
     */
    private suspend fun verifiedController(
        phone: String,
        birth: String,
        wrap: (PlatformApi) -> ComplianceApi = { it },
    ): Pair<ComplianceController, PlatformApi> {
        val api = signedInApi(phone)
        val wrapped = wrap(api)
        // The controller gets the api through a lambda, its scope on the shared dispatcher, and a
        // millisecond clock from nanoTime, which counts monotonic time rather than wall time.
        val controller = ComplianceController({ wrapped }, CoroutineScope(dispatcher), { System.nanoTime() / 1_000_000 })
        withContext(dispatcher) { controller.authenticate(true) }
        // first suspends until a status has arrived; withTimeout turns a hang into a failure after
        // 10 s.
        val unverified = withTimeout(10_000) { controller.state.first { it.status != null } }
        assertEquals(ComplianceIdentityStatus.UNVERIFIED, unverified.status!!.identityStatus)
        assertTrue(unverified.gateRequired)
        withContext(dispatcher) {
            controller.submit(ComplianceIdentityInput("张三", identityNumber(birth), true, unverified.status!!.agreementVersion, false))
        }
        // The wait also requires checking to be over, so the asserts below read a settled state.
        val verified = withTimeout(10_000) { controller.state.first { it.status?.verified == true && !it.checking } }
        assertNull(verified.error)
        assertFalse(verified.gateRequired)
        return controller to api
    }

    @Test
    fun identityCheckThenMeteredRunStarts() = runBlocking {
        val (controller, _) = verifiedController("13800000601", "19900101")
        // start returns the play URL, which for this server begins with baseUrl/play/work-1/.
        val url = withContext(dispatcher) { controller.start("work-1") }
        assertNotNull(url)
        assertTrue(url!!.startsWith(server.baseUrl + "/play/work-1/"))
        assertTrue(controller.play.value.running)
        // A 1990 birth date makes an adult, whose run is not time limited.
        assertFalse(controller.timeLimited)
        withContext(dispatcher) { controller.stopPlay() }
        // The session closes on the server after stopPlay returns, so the test polls every 50 ms
        // until no session is open.
        withTimeout(5_000) { while (server.account.sessions.values.any { it.open }) kotlinx.coroutines.delay(50) }
    }

    @Test
    fun heartbeatWithNoTimeLeftStopsTheRun() = runBlocking {
        // A birth date exactly 15 years back, as yyyyMMdd, makes the account a minor, so the run
        // below is time limited.
        val birth = LocalDate.now().minusYears(15).toString().replace("-", "")
        val (controller, _) = verifiedController("13800000603", birth)
        val userId = server.auth.accounts.values.first { it.phone == "13800000603" }.id
        // A quota of 4 lets start succeed; setting it to 0 after attach makes the next heartbeat
        // find no time left.
        server.account.playQuota[userId] = 4
        val url = withContext(dispatcher) { controller.start("work-3") }!!
        assertTrue(controller.timeLimited)
        withContext(dispatcher) { controller.attach(url) }
        server.account.playQuota[userId] = 0
        // The heartbeat only runs after attach; the end of the run is seen on the play flow, along
        // with its message.
        val stopped = withTimeout(10_000) { controller.play.first { !it.running } }
        assertEquals("健康游戏连接中断或时段已结束，请重新打开作品核验", stopped.message)
    }

    @Test
    fun aHeartbeatRejectedForTheRealNameKeepsItsMessage() = runBlocking {
        // A day older than the other minor: one identity binds one account.
        val birth = LocalDate.now().minusYears(15).minusDays(1).toString().replace("-", "")
        // The override reads reject on every heartbeat, so setting it after attach turns the next
        // heartbeat into a REAL_NAME_REQUIRED failure.
        var reject = false
        val (controller, _) = verifiedController("13800000605", birth) { api ->
            object : ComplianceApi by api {
                override suspend fun heartbeatComplianceSession(id: String): ComplianceHeartbeat =
                    if (reject) throw ComplianceFailure("REAL_NAME_REQUIRED") else api.heartbeatComplianceSession(id)
            }
        }
        val userId = server.auth.accounts.values.first { it.phone == "13800000605" }.id
        server.account.playQuota[userId] = 4
        val url = withContext(dispatcher) { controller.start("work-5") }!!
        withContext(dispatcher) { controller.attach(url) }
        reject = true
        withTimeout(10_000) { controller.play.first { !it.running } }
        // The rejection's message stays after the status is queried again.
        assertEquals(complianceFailureMessage("REAL_NAME_REQUIRED"), withContext(dispatcher) { controller.play.value.message })
    }

    @Test
    fun aSubmitWhoseStatusCheckFailsKeepsTheUnverifiedStatus() = runBlocking {
        val api = signedInApi("13800000607")
        var offline = false
        // complianceStatus fails only after offline is set, so authenticate still succeeds and
        // only the status check that follows submit fails.
        val flaky = object : ComplianceApi by api {
            override suspend fun complianceStatus() = if (offline) throw IOException("offline") else api.complianceStatus()
        }
        val controller = ComplianceController({ flaky }, CoroutineScope(dispatcher), { System.nanoTime() / 1_000_000 })
        withContext(dispatcher) { controller.authenticate(true) }
        val unverified = withTimeout(10_000) { controller.state.first { it.status != null } }
        offline = true
        withContext(dispatcher) {
            controller.submit(ComplianceIdentityInput("张三", identityNumber("19900101"), true, unverified.status!!.agreementVersion, false))
        }
        // The failed check leaves the earlier UNVERIFIED status and the gate in place rather than
        // clearing them.
        val failed = withTimeout(10_000) { controller.state.first { !it.submitting && it.error != null } }
        assertEquals(ComplianceIdentityStatus.UNVERIFIED, failed.status?.identityStatus)
        assertTrue(failed.gateRequired)
    }
}
