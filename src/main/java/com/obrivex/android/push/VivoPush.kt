/*
 * Connects the Vivo push SDK to the app's signed-in push session: it turns the SDK's manifest
 * components on or off, and on first start it builds a PushBindingCoordinator whose callbacks
 * register with the SDK, switch push on or off, and bind or unbind this installation on the
 * backend. A conflated wake channel drives a loop that calls reconcile and schedules a retry 30
 * seconds after a failure. Session changes from the auth store and SDK callbacks all reach the
 * shared mutable state through the main-thread scope. A sequence counter tags each turn-on and
 * turn-off so that late callbacks can detect they were superseded. startAfterConsent must set the
 * context first, because refreshPermission and ensureClient do nothing or throw without it.
 */
package com.obrivex.android.push

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.vivo.push.IPushActionListener
import com.vivo.push.PushClient
import com.vivo.push.PushConfig
import com.vivo.push.listener.IPushQueryActionListener
import com.obrivex.android.StartupPrivacyConsent
import com.obrivex.android.platform.PushAccount
import com.obrivex.android.platform.PushBindingCoordinator
import com.obrivex.android.platform.PushNavigation
import com.obrivex.android.platform.samePushSession
import com.obrivex.android.runtime.provideAppRuntime
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

object VivoPush {
    private const val Tag = "VivoPush"
    private const val Scope = "https://www.app.example"
    /**
     * SupervisorJob keeps one failed child, such as a retry timer, from cancelling the others, and
     * Main.immediate keeps every state change on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _permissionRequest = MutableStateFlow(false)
    val permissionRequest: StateFlow<Boolean> = _permissionRequest.asStateFlow()
    private var context: Context? = null
    private var client: PushClient? = null
    /**
     * Prevents a second initialization from being launched; it is reset only when initialization
     * throws, so a later call can retry.
     */
    private var starting = false
    /**
     * Holds null while the SDK state is unknown or a change is in flight, and true or false only
     * after a successful callback from the SDK has confirmed it.
     */
    @Volatile
    private var enabledState: Boolean? = null
    private var account: PushAccount? = null
    private var cachedRegistration: String? = null
    private var coordinator: PushBindingCoordinator? = null
    private var retry: Job? = null
    /**
     * Completed by the turnOffPush callback; setEnabled waits on it so a turn-on cannot race a
     * stop that is still pending.
     */
    private var stopRequest: CompletableDeferred<Unit>? = null
    /**
     * Conflated, so many trySend calls made before the loop runs collapse into one pending
     * reconcile.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)
    /**
     * Incremented by every turn-on and turn-off; a callback compares it with its own value to
     * learn whether a newer operation started after it.
     */
    private val operationSequence = AtomicLong()

    private fun supportedBuild() = false

    /**
     * The default allowPush=false disables both components. The setting is written only when it
     * differs from the current one, and DONT_KILL_APP keeps the process alive while it changes.
     */
    fun updateComponents(context: Context, allowPush: Boolean = false) {
        val state = if (allowPush && supportedBuild() && StartupPrivacyConsent.isAccepted(context)) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        } else {
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        }
        listOf("com.vivo.push.sdk.service.CommandClientService", "com.obrivex.android.push.WovoonVivoPushReceiver").forEach { component ->
            val name = ComponentName(context.packageName, component)
            if (context.packageManager.getComponentEnabledSetting(name) != state) {
                context.packageManager.setComponentEnabledSetting(name, state, PackageManager.DONT_KILL_APP)
            }
        }
    }

    /**
     * Works only from persisted preferences, so it can run before the app runtime exists.
     */
    fun restoreComponents(context: Context) {
        val preferences = context.getSharedPreferences("obrivex", Context.MODE_PRIVATE)
        val boundAccount = preferences.getString("vivo_push_bound_account", null)
        // Components stay enabled only while the bound account still owns the stored session
        val allowPush = supportedBuild() && StartupPrivacyConsent.isAccepted(context) &&
            NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            !boundAccount.isNullOrBlank() && boundAccount == preferences.getString("auth_user_id", null) &&
            !preferences.getString("auth_access_token", null).isNullOrBlank() &&
            preferences.getString("auth_session_scope", null)?.trimEnd(*charArrayOf()) == Scope.trimEnd(*charArrayOf())
        updateComponents(context, allowPush)
    }

    fun startAfterConsent(appContext: Context) {
        if (!supportedBuild() || !StartupPrivacyConsent.isAccepted(appContext)) return
        // A repeated call only re-evaluates the session and permission state.
        if (starting) {
            refreshPermission()
            return
        }
        starting = true
        context = appContext.applicationContext
        scope.launch {
            try {
                val runtime = provideAppRuntime()
                val preferences = appContext.getSharedPreferences("wovoon_vivo_push", Context.MODE_PRIVATE)
                // An in-memory registration that registrationChanged already set wins over the
                // stored one.
                cachedRegistration = cachedRegistration ?: preferences.getString("reg_id", null)
                // The installation id is created once and saved with a synchronous commit; if
                // saving fails, the check throws into the outer catch, which resets starting.
                val installation = preferences.getString("installation_id", null) ?: UUID.randomUUID().toString().also {
                    check(preferences.edit().putString("installation_id", it).commit()) { "Unable to save push installation" }
                }
                // The callbacks are, in order: register, switch push on or off, bind, and unbind.
                // On enable, the binding is recorded only after the SDK turn-on succeeds; on
                // disable, it is cleared before the SDK is turned off.
                coordinator = PushBindingCoordinator(
                    { ensureClient().register() },
                    { enabled: Boolean ->
                        if (enabled) {
                            ensureClient().setEnabled(true)
                            runtime.authStore.recordPushBinding(coordinator?.desired)
                        } else {
                            runtime.authStore.recordPushBinding(null)
                            client?.setEnabled(false)
                        }
                    },
                    { session: PushAccount, registration: String -> runtime.api.bindPushDevice(session, installation, registration) },
                    { session: PushAccount -> runtime.api.unbindPushDevice(session, installation) },
                )
                // Child coroutine that handles one wake signal at a time. Each signal cancels any
                // pending retry timer before it reconciles.
                launch {
                    for (signal in wake) {
                        retry?.cancel()
                        try {
                            coordinator?.reconcile()
                        } catch (e: TimeoutCancellationException) {
                            retry = scope.launch {
                                delay(30_000)
                                wake.trySend(Unit)
                            }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            Log.w(Tag, "Push registration pending; will retry")
                            retry = scope.launch {
                                delay(30_000)
                                wake.trySend(Unit)
                            }
                        }
                    }
                }
                // collect suspends for as long as the scope lives, and each emitted session
                // updates the account and re-evaluates the desired state.
                runtime.authStore.pushSession.collect {
                    account = it
                    refreshPermission()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only a real failure, not a cancellation, allows startAfterConsent to try again.
                starting = false
                Log.w(Tag, "Push initialization unavailable; retry on foreground")
            }
        }
    }

    /**
     * The desired session is the account only while notifications are enabled. For example, signed
     * in with notifications off, desired becomes null and the coordinator is updated to null.
     */
    fun refreshPermission() {
        val current = context ?: return
        val notificationsEnabled = NotificationManagerCompat.from(current).areNotificationsEnabled()
        val desired = account?.takeIf { notificationsEnabled }
        if (coordinator?.desired != desired) {
            val sessionChanged = !samePushSession(coordinator?.desired, desired)
            coordinator?.update(desired)
            // When samePushSession reports a different session, push is turned off right away
            // instead of waiting for the reconcile loop.
            if (sessionChanged) stopImmediately()
        }
        val requested = current.getSharedPreferences("wovoon_vivo_push", Context.MODE_PRIVATE)
            .getBoolean("notification_permission_requested", false)
        // The prompt is offered only when a session exists, notifications are off, the API level
        // is 33 or higher, and the user has not been asked before.
        _permissionRequest.value = account != null && !notificationsEnabled && Build.VERSION.SDK_INT >= 33 && !requested
        wake.trySend(Unit)
    }

    /**
     * Re-checks consent, session and notification permission on every call and throws if any is
     * missing. It enables the components before the client is touched.
     */
    private fun ensureClient(): PushClient {
        val current = checkNotNull(context)
        check(
            supportedBuild() && StartupPrivacyConsent.isAccepted(current) && account != null &&
                NotificationManagerCompat.from(current).areNotificationsEnabled()
        ) { "Push is not authorized" }
        updateComponents(current, true)
        client?.let { return it }
        return PushClient.getInstance(current).also {
            it.initialize(PushConfig.Builder().agreePrivacyStatement(true).build())
            // If the device reports no support, the client is not cached, so the next call
            // initializes again.
            check(it.isSupport) { "Vivo push unavailable" }
            client = it
        }
    }

    fun markPermissionRequested() {
        context?.getSharedPreferences("wovoon_vivo_push", Context.MODE_PRIVATE)?.edit()
            ?.putBoolean("notification_permission_requested", true)?.apply()
        _permissionRequest.value = false
    }

    /**
     * Blank ids are ignored. The comparison runs inside the launched coroutine, so it uses the
     * main-thread value, and a duplicate id changes nothing.
     */
    fun registrationChanged(regId: String?) {
        if (regId.isNullOrBlank()) return
        scope.launch {
            if (cachedRegistration == regId) return@launch
            cachedRegistration = regId
            context?.getSharedPreferences("wovoon_vivo_push", Context.MODE_PRIVATE)?.edit()
                ?.putString("reg_id", regId)?.apply()
            // A new id forces the coordinator to bind again on the next reconcile.
            coordinator?.invalidateRegistration()
            wake.trySend(Unit)
        }
    }

    /**
     * Returns early when there is no client, when push is already confirmed off, or when a stop is
     * still in flight. Incrementing the sequence marks any running setEnabled callback as
     * superseded.
     */
    private fun stopImmediately() {
        val ready = client ?: return
        if (enabledState == false) return
        // A stop that is still running is not started again
        if (stopRequest?.isActive == true) return
        val operation = operationSequence.incrementAndGet()
        enabledState = null
        val requested = CompletableDeferred<Unit>()
        stopRequest = requested
        runCatching {
            ready.turnOffPush(IPushActionListener { status ->
                scope.launch {
                    // Still the latest operation, so the components are disabled as well, unless a
                    // session became desired in the meantime.
                    if (status == 0 && operationSequence.get() == operation) {
                        enabledState = false
                        if (coordinator?.desired == null) context?.let { updateComponents(it) }
                    } else if (status == 0) {
                        enabledState = false
                        coordinator?.invalidateRegistration()
                        wake.trySend(Unit)
                    }
                    if (status == 0) requested.complete(Unit) else requested.completeExceptionally(IllegalStateException("Vivo stop failed"))
                }
            })
        }.onFailure { requested.completeExceptionally(it) }
    }

    fun captureClick(intent: Intent?) {
        if (intent?.hasExtra("target") != true) return
        // Navigation errors are swallowed. The extras are then removed, so a later call with the
        // same intent returns at the first check.
        runCatching {
            PushNavigation.receive(intent.getStringExtra("target"), intent.getStringExtra("recipientUserId"), intent.getStringExtra("conversationId"), intent.getStringExtra("announcementId"))
        }
        listOf("target", "recipientUserId", "conversationId", "notificationId", "announcementId", "messageId", "notificationCategory").forEach(intent::removeExtra)
    }

    private suspend fun PushClient.setEnabled(enabled: Boolean) {
        // Waits for a pending stop before changing state
        stopRequest?.let { requested -> try { withTimeout(25_000) { requested.await() } } finally { if (stopRequest === requested) stopRequest = null } }
        // Already in the requested state, so no SDK call is made; for off, the components are
        // disabled again.
        if (enabledState == enabled) {
            if (!enabled) context?.let(::updateComponents)
            return
        }
        // Captures the desired session at request time, so the callback can tell whether the
        // session changed while the SDK was working.
        val expected = coordinator?.desired
        val operation = operationSequence.incrementAndGet()
        withTimeout(25_000) {
            suspendCancellableCoroutine<Unit> { continuation ->
                val listener = IPushActionListener { status ->
                    scope.launch {
                        var superseded = false
                        if (status == 0 && enabled) {
                            val expectedNow = coordinator
                            // A turn-on that succeeds after the session changed, or after the
                            // caller timed out, is undone by a stop. Once that stop settles,
                            // reconcile runs again.
                            if (!samePushSession(expectedNow?.desired, expected) || !continuation.isActive) {
                                superseded = true
                                enabledState = null
                                stopImmediately()
                                scope.launch {
                                    runCatching { stopRequest?.let { withTimeout(25_000) { it.await() } } }
                                    enabledState = null
                                    coordinator?.invalidateRegistration()
                                    wake.trySend(Unit)
                                }
                            }
                        }
                        if (!superseded) {
                            // A successful turn-off that was overtaken by a newer operation, or
                            // whose caller has gone, still records push as off and triggers a
                            // fresh reconcile.
                            if (status == 0 && !enabled && (operationSequence.get() != operation || !continuation.isActive)) {
                                enabledState = false
                                coordinator?.invalidateRegistration()
                                wake.trySend(Unit)
                            } else if (status == 0 && operationSequence.get() == operation) {
                                enabledState = enabled
                            }
                        }
                        // The timeout may already have cancelled the continuation, so it is
                        // resumed only while active; any non-zero status becomes an exception.
                        if (continuation.isActive) if (status == 0) continuation.resume(Unit) else continuation.resumeWithException(IllegalStateException("Vivo operation failed: $status"))
                    }
                }
                if (enabled) turnOnPush(listener) else turnOffPush(listener)
            }
        }
        if (!enabled) context?.let(::updateComponents)
    }

    /**
     * A cached non-blank id is returned with no SDK call. Otherwise push is turned on, then the id
     * is queried with the same 25-second limit.
     */
    private suspend fun PushClient.register(): String {
        cachedRegistration?.takeIf { it.isNotBlank() }?.let { return it }
        setEnabled(true)
        return withTimeout(25_000) {
            suspendCancellableCoroutine<String> { continuation ->
                getRegId(object : IPushQueryActionListener {
                    override fun onSuccess(regId: String?) {
                        if (continuation.isActive) {
                            if (!regId.isNullOrBlank()) {
                                // This updates the cache and persisted id through the main-thread
                                // scope, so the cache may change after this call returns.
                                registrationChanged(regId)
                                continuation.resume(regId)
                            } else continuation.resumeWithException(IllegalStateException("Empty Vivo registration"))
                        }
                    }

                    override fun onFail(status: Int?) {
                        if (continuation.isActive) continuation.resumeWithException(IllegalStateException("Vivo registration unavailable"))
                    }
                })
            }
        }
    }
}
