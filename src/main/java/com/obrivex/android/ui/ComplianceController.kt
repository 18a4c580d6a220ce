/*
 * Coordinates an account's identity-compliance status with a time-limited play run for one
 * listing, publishing each as a read-only state flow. Account-side actions (authenticate,
 * foreground changes, refresh, submit, identity recheck) bump accountGeneration, and stopPlay
 * bumps playGeneration. Every launched coroutine captures both counters and uses current() to drop
 * its results once either has moved on or the app left the foreground. start issues a run session,
 * checks its lease and hands off to maintainLease, which runs a 200 ms expiry ticker beside a
 * heartbeat loop. attach and release track the views showing the run, and stopPlay closes the
 * session through closeBestEffort, whose pending closes start waits on before issuing another run.
 */
package com.obrivex.android.ui

import android.os.SystemClock
import com.obrivex.android.platform.ComplianceApi
import com.obrivex.android.platform.ComplianceFailure
import com.obrivex.android.platform.ComplianceHeartbeat
import com.obrivex.android.platform.ComplianceIdentityInput
import com.obrivex.android.platform.ComplianceIdentityStatus
import com.obrivex.android.platform.ComplianceLease
import com.obrivex.android.platform.ComplianceRunSession
import com.obrivex.android.platform.ComplianceStatus
import com.obrivex.android.platform.RuntimePurchaseCheckout
import com.obrivex.android.platform.complianceFailureMessage
import io.ktor.client.plugins.HttpRequestTimeoutException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * apiProvider is called again at each use and may return null. elapsedMillis is the monotonic
 * clock used for lease timing and can be replaced, for example by a test.
 */
public class ComplianceController(
    private val apiProvider: () -> ComplianceApi?,
    private val scope: CoroutineScope,
    private val elapsedMillis: () -> Long = { SystemClock.elapsedRealtime() },
) {
    // Internal so other code in the module can reach it; everything in this class replaces the
    // whole value rather than mutating it.
    internal val mutableState = MutableStateFlow(ComplianceUiState())
    private val mutablePlay = MutableStateFlow(CompliancePlayState())
    public val state: StateFlow<ComplianceUiState> = mutableState.asStateFlow()
    public val play: StateFlow<CompliancePlayState> = mutablePlay.asStateFlow()

    // The heartbeat and expiry jobs belong to the current run; stopPlay cancels both.
    private var heartbeatJob: Job? = null
    // The detach job is non-null only while a release is waiting out its 1 s grace period.
    private var expiryJob: Job? = null
    private var detachJob: Job? = null
    private var identityJob: Job? = null
    // Null whenever no run is active; readers treat a null lease as 0 ms remaining.
    private var lease: ComplianceLease? = null
    // True when the issued run reports a non-negative remaining-seconds count. A negative count
    // marks a run with no time limit, so later heartbeats are not required to report a
    // non-negative count.
    private var metered = false
    // Changed only by stopPlay, so every stop invalidates loops and awaits that captured the old
    // value.
    private var playGeneration = 0L
    internal var accountGeneration = 0L
    // Raised by dismissVerification; a recheck that started before a dismissal will not raise the
    // verification prompt again.
    private var promptGeneration = 0L
    private var foreground = true
    // Holds the owners passed to attach. The run only counts as unmounted when this set is empty.
    private val mountedViews = mutableSetOf<Any>()
    // Keyed by session id, so one session never has two close requests in flight. Entries remove
    // themselves when their job completes.
    private val pendingCloses = mutableMapOf<String, Job>()

    public val timeLimited: Boolean
        get() = metered

    // orderId must have the 8-4-4-4-12 hexadecimal shape, or require throws
    // IllegalArgumentException. The play snapshot is taken before the network call. Afterwards,
    // the session, listing and renderable URL must all be unchanged, or the checkout is discarded
    // and IllegalStateException is thrown.
    public suspend fun purchaseCheckout(orderId: String): RuntimePurchaseCheckout {
        require(Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}").matches(orderId))
        val snapshot = play.value
        val url = snapshot.url ?: error("请重新进入作品")
        check(canRender(url))
        val sessionId = snapshot.sessionId ?: error("游戏会话已失效")
        val api = apiProvider() ?: error("请重新登录")
        val checkout = api.runtimePurchase(snapshot.listingId, sessionId, orderId)
        check(
            play.value.sessionId == sessionId &&
                play.value.listingId == snapshot.listingId &&
                canRender(url),
        ) { "游戏会话已变化" }
        return checkout
    }

    // Bumping accountGeneration first marks any identity or play coroutine already in flight as
    // stale before the state is reset.
    public fun authenticate(active: Boolean) {
        accountGeneration += 1
        identityJob?.cancel()
        stopPlay()
        mutableState.value = ComplianceUiState(authenticated = active, checking = active)
        // While in the background, no request is made; setForeground(true) triggers the refresh
        // later.
        if (active && foreground) {
            refresh()
        }
    }

    public fun setForeground(active: Boolean) {
        // Repeated lifecycle callbacks with the same value are ignored, so they do not tear down a
        // running session.
        if (foreground == active) return
        foreground = active
        accountGeneration += 1
        identityJob?.cancel()
        stopPlay("已暂停，请返回作品页面重新启动")
        if (active && mutableState.value.authenticated) {
            refresh()
        } else if (mutableState.value.authenticated) {
            // Status is cleared while in the background so that it is fetched again on return.
            mutableState.value = ComplianceUiState(authenticated = true, checking = true)
        }
    }

    /** The status as the server holds it now, read again before an identity is submitted. */
    internal suspend fun freshStatusRequest(): ComplianceStatus = submitFresh(this)

    public fun refresh() {
        // Does nothing while a submission is in progress, so a running submit is not cancelled by
        // a refresh.
        if (!mutableState.value.authenticated || !foreground || mutableState.value.submitting) return
        identityJob?.cancel()
        stopPlay()
        // The coroutine receives this generation and can tell whether a later account action
        // superseded it.
        val generation = ++accountGeneration
        mutableState.value = mutableState.value.copy(status = null, checking = true, error = null)
        identityJob = scope.launch {
            refresh(generation)
        }
    }

    public fun submit(input: ComplianceIdentityInput) {
        val current = mutableState.value
        // A submission is accepted only when the server-reported status is UNVERIFIED and the
        // accepted agreement version equals the one in that status. It is also refused during any
        // check or submission that is already running.
        if (
            !current.authenticated ||
            !foreground ||
            current.submitting ||
            current.checking ||
            current.status?.identityStatus != ComplianceIdentityStatus.UNVERIFIED ||
            !input.agreementAccepted ||
            input.agreementVersion != current.status?.agreementVersion
        ) {
            return
        }
        identityJob?.cancel()
        stopPlay()
        val generation = ++accountGeneration
        mutableState.value = current.copy(submitting = true, error = null)
        identityJob = scope.launch {
            // The pre-submission snapshot in current is passed along, not re-read inside the
            // coroutine.
            submitCompliance(generation, current, input)
        }
    }

    // Returns the launch URL on success and null on any handled failure. The stopPlay call runs
    // even when the request is then rejected, so the previous run always ends.
    public suspend fun start(listingId: String, fallbackOrientation: String = ""): String? {
        stopPlay()
        if (listingId.isBlank() || !foreground) return null
        if (mutableState.value.submitting) {
            mutablePlay.value = CompliancePlayState(
                message = "正在查询或提交实名结果，请等待本次操作完成",
            )
            return null
        }
        mutableState.value = mutableState.value.copy(
            error = null,
            verificationRequested = false,
        )
        // Captured after stopPlay has bumped playGeneration, so only this call's run matches it; a
        // later start or stop makes it stale.
        val generation = playGeneration
        val accountSnapshot = accountGeneration
        var handle: ComplianceRunSession? = null
        // Called outside the try, so a missing API throws to the caller instead of producing a
        // play message.
        val api = api()
        val startedAt = elapsedMillis()
        var stage = "issue"
        try {
            // Waits for earlier sessions to finish closing before a new one is requested.
            awaitPendingCloses()
            if (!current(generation, accountSnapshot)) return null
            var issuedAt = elapsedMillis()
            handle = withTimeout(30_000) {
                api.issueRunSession(listingId)
            }
            if (!current(generation, accountSnapshot)) return null
            stage = "heartbeat"
            // Without a server time from the issue call, the lease anchor moves to just before the
            // separate heartbeat that supplies it.
            if (handle.playServerTime == null) {
                issuedAt = elapsedMillis()
            }
            val serverTime = handle.playServerTime
            // When the issue response already carries a server time, a heartbeat is built from it
            // instead of making a second request.
            val heartbeat = if (serverTime == null) {
                withTimeout(8_000) {
                    api.heartbeatComplianceSession(handle!!.playSessionId)
                }
            } else {
                ComplianceHeartbeat(
                    handle.playSessionId,
                    handle.playExpiresAt,
                    handle.playRemainingSeconds,
                    serverTime,
                )
            }
            if (!current(generation, accountSnapshot)) return null
            // A session mismatch throws IllegalArgumentException, which the catch below reports as
            // invalid or expired run information.
            require(heartbeat.sessionId == handle.playSessionId)
            if (handle.playRemainingSeconds >= 0) {
                require(heartbeat.remainingSeconds >= 0)
            }
            val initialLease = ComplianceLease(
                handle.playExpiresAt,
                heartbeat.serverTime,
                handle.playRemainingSeconds,
                issuedAt,
                elapsedMillis,
            )
            val confirmedLease = ComplianceLease(
                heartbeat.expiresAt,
                heartbeat.serverTime,
                heartbeat.remainingSeconds,
                issuedAt,
                elapsedMillis,
            )
            // Both the issued expiry and the heartbeat-confirmed expiry must still leave time at
            // the server's clock, or the run is refused.
            require(initialLease.remainingMillis() > 0 && confirmedLease.remainingMillis() > 0)
            lease = confirmedLease
            metered = handle.playRemainingSeconds >= 0
            // Falls back to the raw launch URL when the orientation helper returns null.
            val url = ensureRuntimeOrientationFragment(handle.launchUrl, fallbackOrientation) ?: handle.launchUrl
            mutablePlay.value = CompliancePlayState(
                listingId = listingId,
                url = url,
                sessionId = handle.playSessionId,
                running = true,
                remainingSeconds = confirmedLease.remainingSeconds(),
                message = "",
            )
            mutableState.value = mutableState.value.copy(
                error = null,
                verificationRequested = false,
            )
            // Started only after the running play state is published, because the expiry loop
            // republishes from mutablePlay.
            maintainLease(api, handle.playSessionId, generation, accountSnapshot)
            return url
        } catch (error: Exception) {
            // Genuine cancellation propagates. Timeouts are TimeoutCancellationException and are
            // handled as ordinary failures below.
            if (error is CancellationException && error !is TimeoutCancellationException) throw error
            val elapsed = elapsedMillis() - startedAt
            val failure = error as? ComplianceFailure
            // Falls back to the exception's class name when there is no server reason code.
            val code = failure?.reasonCode ?: error::class.simpleName
            println("WOVOON_RUNTIME_START_FAILED stage=$stage elapsedMs=$elapsed reason=$code")
            // A failure from a run that has been superseded changes no UI state.
            if (current(generation, accountSnapshot)) {
                val message = failure?.message ?: when (error) {
                    is TimeoutCancellationException -> if (stage == "issue") {
                        "连接作品超时，请检查网络后点击重新开始"
                    } else {
                        "作品会话确认超时，请点击重新开始"
                    }
                    is IllegalArgumentException -> "作品运行信息无效或已过期，请点击重新开始"
                    else -> "暂时无法连接作品服务，请检查网络后重试"
                }
                stopPlay(message)
                // Identity-related refusals trigger a fresh status fetch instead of showing a
                // plain error; the finally block still runs after this return.
                if (mutableState.value.authenticated && failure?.reasonCode in setOf(
                        "REAL_NAME_REQUIRED",
                        "IDENTITY_PENDING",
                    )
                ) {
                    recheckRejectedIdentity(api)
                    return null
                }
                // The four play-limit codes are shown only through the play message and not as an
                // account error.
                if (failure?.reasonCode !in setOf(
                        "PLAY_TIME_RESTRICTED",
                        "PLAY_QUOTA_EXHAUSTED",
                        "PLAY_SESSION_ACTIVE",
                        "PLAY_SESSION_EXPIRED",
                    )
                ) {
                    mutableState.value = mutableState.value.copy(
                        error = message,
                        verificationRequested = false,
                    )
                }
            }
            return null
        } finally {
            val issued = handle
            // Any session issued here that did not become the displayed one gets closed. This
            // covers failures, stale returns and cancellation alike.
            if (issued != null && issued.playSessionId != mutablePlay.value.sessionId) {
                closeBestEffort(api, issued.playSessionId)
            }
        }
    }

    // Runs inside start's catch after stopPlay, so the captured playGeneration is the post-stop
    // value that start's failure message belongs to.
    private suspend fun recheckRejectedIdentity(service: ComplianceApi) {
        identityJob?.cancel()
        val refreshGeneration = ++accountGeneration
        val generation = playGeneration
        val prompt = promptGeneration
        mutableState.value = mutableState.value.copy(
            status = null,
            checking = true,
            error = null,
            verificationRequested = false,
        )
        try {
            val status = withTimeout(10_000) {
                service.complianceStatus()
            }
            // Results apply only if no other account action has happened meanwhile and the app is
            // still in the foreground.
            if (refreshGeneration == accountGeneration && foreground) {
                // sameRun is false once another start or stop has happened, so a newer run's
                // message is not overwritten.
                val sameRun = current(generation, refreshGeneration)
                mutableState.value = mutableState.value.copy(
                    status = status,
                    checking = false,
                    error = null,
                    verificationRequested = sameRun && prompt == promptGeneration && !status.verified,
                )
                if (sameRun) {
                    mutablePlay.value = CompliancePlayState(
                        message = when {
                            status.verified && status.playAllowed -> "已同步账号的实名认证结果，请重新打开作品"
                            status.verified -> complianceFailureMessage(status.reasonCode)
                            status.identityStatus == ComplianceIdentityStatus.PENDING ->
                                complianceFailureMessage("IDENTITY_PENDING")
                            else -> complianceFailureMessage("REAL_NAME_REQUIRED")
                        },
                    )
                }
            }
        } catch (refreshError: Exception) {
            // Separates real cancellation from timeout. Real cancellation clears the checking flag
            // without an error and is rethrown at the end.
            val cancelled = refreshError is CancellationException && refreshError !is TimeoutCancellationException
            if (refreshGeneration == accountGeneration && foreground) {
                val refreshMessage =
                    (refreshError as? ComplianceFailure)?.message
                        ?: "暂时无法同步实名认证状态，请检查网络后重新查询，无需重复提交实名信息"
                mutableState.value = mutableState.value.copy(
                    checking = false,
                    error = if (cancelled) null else refreshMessage,
                    verificationRequested = false,
                )
                if (current(generation, refreshGeneration) && !cancelled) {
                    mutablePlay.value = CompliancePlayState(
                        message = refreshMessage,
                    )
                }
            }
            if (cancelled) throw refreshError
        }
    }

    private fun maintainLease(service: ComplianceApi, sessionId: String, generation: Long, account: Long) {
        // Gives the views 3 s to attach. If none is mounted by then and no detach is pending, the
        // run is stopped.
        val issuedAt = elapsedMillis()
        expiryJob = scope.launch {
            while (current(generation, account)) {
                if (mountedViews.isEmpty() && detachJob == null && elapsedMillis() - issuedAt >= 3_000) {
                    stopPlay("作品未打开，健康游戏会话已关闭")
                    break
                }
                // A missing lease counts as expired.
                val remaining = lease?.remainingSeconds() ?: 0L
                if (remaining <= 0) {
                    stopPlay("游戏时间或会话已到期，请重新核验后进入")
                    break
                }
                val current = mutablePlay.value
                // Republishes every 200 ms with the remaining seconds recomputed from the lease.
                mutablePlay.value = CompliancePlayState(
                    listingId = current.listingId,
                    url = current.url,
                    sessionId = current.sessionId,
                    running = true,
                    remainingSeconds = remaining,
                    message = "",
                )
                delay(200)
            }
        }
        heartbeatJob = scope.launch {
            var failures = 0
            while (current(generation, account)) {
                // Normally waits 20 s. After failures it waits 750 ms, then 1500 ms.
                val nextDelay = if (failures == 0) 20_000L else 750L * failures
                // The wait is capped at half the remaining lease and is at least 1 ms. Example:
                // with 10,000 ms left and no failures, it waits min(20,000, 5,000) = 5,000 ms.
                delay(minOf(nextDelay, ((lease?.remainingMillis() ?: 0L) / 2).coerceAtLeast(1L)))
                try {
                    val beatIssuedAt = elapsedMillis()
                    // Uses up to 8 s per request, but never longer than the lease has left.
                    val timeout = minOf(8_000L, lease?.remainingMillis() ?: 0L).coerceAtLeast(1L)
                    val next = withTimeout(timeout) {
                        service.heartbeatComplianceSession(sessionId)
                    }
                    if (!current(generation, account)) return@launch
                    // The lease can run out during the request; a renewal arriving after that is
                    // rejected.
                    require((lease?.remainingMillis() ?: 0L) > 0 && next.sessionId == sessionId)
                    if (metered) {
                        require(next.remainingSeconds >= 0)
                    }
                    val renewed = ComplianceLease(
                        next.expiresAt,
                        next.serverTime,
                        next.remainingSeconds,
                        beatIssuedAt,
                        elapsedMillis,
                    )
                    require(renewed.remainingMillis() > 0)
                    lease = renewed
                    failures = 0
                } catch (error: Exception) {
                    if (
                        error is CancellationException && error !is TimeoutCancellationException
                    ) throw error
                    if (!current(generation, account)) return@launch
                    // Only transport errors and timeouts are retried, at most twice and only while
                    // more than 1 s of lease remains. A third failure falls through and stops the
                    // run.
                    if (
                        (error is IOException || error is HttpRequestTimeoutException || error is TimeoutCancellationException) &&
                        failures < 2 &&
                        (lease?.remainingMillis() ?: 0L) > 1_000
                    ) {
                        failures += 1
                        println("WOVOON_RUNTIME_HEARTBEAT_RETRY attempt=$failures reason=${error::class.simpleName}")
                        continue
                    }
                    println("WOVOON_RUNTIME_HEARTBEAT_STOP reason=${(error as? ComplianceFailure)?.reasonCode ?: error::class.simpleName}")
                    stopPlay(
                        (error as? ComplianceFailure)?.message
                            ?: "健康游戏连接中断或时段已结束，请重新打开作品核验",
                    )
                    val reasonCode = (error as? ComplianceFailure)?.reasonCode
                    if (reasonCode == "REAL_NAME_REQUIRED" || reasonCode == "IDENTITY_PENDING") {
                        // refresh calls stopPlay, which replaces the play message, so the message
                        // set just above is saved and restored. That stopPlay also cancels this
                        // job, so the loop ends at the break.
                        val shown = mutablePlay.value.message
                        refresh()
                        mutablePlay.value = CompliancePlayState(message = shown)
                    }
                    break
                }
            }
        }
    }

    public fun dismissVerification() {
        // Stops an in-flight recheck from raising the prompt again.
        promptGeneration += 1
        mutableState.value = mutableState.value.copy(verificationRequested = false)
    }

    // A URL can be rendered only for the current running run, with lease time left, while in the
    // foreground.
    public fun canRender(url: String): Boolean = foreground &&
        mutablePlay.value.running &&
        mutablePlay.value.url == url &&
        (lease?.remainingMillis() ?: 0L) > 0

    public fun attach(url: String, owner: Any = url) {
        // Ignored for URLs that cannot currently be rendered. Attaching cancels any pending detach
        // from a just-released view.
        if (!canRender(url)) return
        detachJob?.cancel()
        detachJob = null
        mountedViews.add(owner)
    }

    public fun release(url: String, owner: Any = url) {
        // Only removing the last owner of the current URL schedules a stop, and only after 1 s. An
        // attach within that second cancels it.
        if (mutablePlay.value.url != url || !mountedViews.remove(owner) || mountedViews.isNotEmpty()) return
        detachJob?.cancel()
        val generation = playGeneration
        val account = accountGeneration
        detachJob = scope.launch {
            delay(1_000)
            if (current(generation, account) && mutablePlay.value.url == url && mountedViews.isEmpty()) {
                // Cleared before stopPlay so stopPlay does not cancel this running job, and so the
                // expiry loop no longer sees a pending detach.
                detachJob = null
                stopPlay()
            }
        }
    }

    public fun stopPlay(message: String = "请从作品页面重新启动健康游戏会话") {
        // Invalidates every loop and pending await tied to the old run before the jobs are
        // cancelled.
        playGeneration += 1
        heartbeatJob?.cancel()
        expiryJob?.cancel()
        detachJob?.cancel()
        detachJob = null
        lease = null
        metered = false
        mountedViews.clear()
        // The session id is read before the state reset so the displayed session can still be
        // closed.
        val session = mutablePlay.value.sessionId
        mutablePlay.value = CompliancePlayState(message = message)
        val service = apiProvider()
        if (session != null && service != null) closeBestEffort(service, session)
    }

    private fun closeBestEffort(service: ComplianceApi, session: String) {
        // A close that is already in flight for this session is not repeated.
        if (pendingCloses.containsKey(session)) return
        // Started lazily so the map entry and completion handler are registered before the body
        // can finish. Otherwise a fast completion could remove the entry before it was inserted
        // and leave it stuck in the map.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                service.closeComplianceSession(session)
            } catch (_: Exception) {
                // Closing is best effort; failures are ignored.
            }
        }
        pendingCloses[session] = job
        job.invokeOnCompletion { pendingCloses.remove(session) }
        job.start()
    }

    private suspend fun awaitPendingCloses() {
        // Loops because new closes can be registered while earlier ones are being joined.
        // ensureActive rethrows if the caller was cancelled during the wait.
        while (pendingCloses.isNotEmpty()) {
            pendingCloses.values.toList().joinAll()
            currentCoroutineContext().ensureActive()
        }
    }

    // True while the play run and account state captured at launch are still the live ones.
    private fun current(generation: Long, account: Long): Boolean =
        generation == playGeneration && account == accountGeneration && foreground

    // Throws IllegalStateException when no API is available.
    internal fun api(): ComplianceApi = apiProvider() ?: error("服务未初始化")
}
