/*
 * Keeps the app's manifest push components enabled or disabled and drives a
 * PushBindingCoordinator, which registers with a vendor SDK and binds or unbinds the device on the
 * server. startAfterConsent builds the coordinator once and collects the auth store's push
 * session. Each new session runs refreshPermission, which recomputes the desired account from
 * notification permission and consent, then sends a wake signal. A single loop turns those signals
 * into coordinator.reconcile calls and schedules a 30-second retry on failure. State is shared
 * through the object's fields and the "obrivex" and "wovoon_native_push" preferences, and
 * refreshPermission, markPermissionRequested and correctLateEnable only act on the stored context
 * after startAfterConsent has set it.
 */
package com.obrivex.android.push

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.obrivex.android.StartupPrivacyConsent
import com.obrivex.android.platform.PushAccount
import com.obrivex.android.platform.PushBindingCoordinator
import com.obrivex.android.platform.samePushSession
import com.obrivex.android.runtime.provideAppRuntime
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object VendorPush {
    /**
     * Work runs on the main dispatcher, and SupervisorJob keeps one failed child, such as a retry
     * timer, from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Conflated, so several signals sent while reconcile runs collapse into one pending pass, and
     * trySend never suspends.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)
    /**
     * True when the UI should ask for notification permission. refreshPermission sets it and
     * markPermissionRequested clears it.
     */
    private val _permissionRequest = MutableStateFlow(false)
    val permissionRequest: StateFlow<Boolean> = _permissionRequest.asStateFlow()
    private var context: Context? = null
    /**
     * Stops a second coordinator from being built; it is reset only when initialization throws.
     */
    private var starting = false
    private var sdk: VendorPushSdk? = null

    /**
     * Written in startAfterConsent and read by its own callbacks, refreshPermission,
     * registrationAllowed and tokenChanged.
     */
    @Volatile
    private var coordinator: PushBindingCoordinator? = null
    /**
     * The pending delayed re-wake, cancelled at the start of each reconcile pass so at most one
     * retry timer is outstanding.
     */
    private var retry: Job? = null

    /**
     * Latest session from the auth store, set by the collector in startAfterConsent; null means no
     * signed-in session.
     */
    @Volatile
    private var account: PushAccount? = null
    /**
     * Component class names keyed by provider; all lists are toggled together so only the selected
     * key's entries can end up enabled.
     */
    private val components = mapOf(
        "XIAOMI" to listOf(
            "com.obrivex.android.push.WovoonXiaomiPushReceiver",
            "com.xiaomi.push.service.XMPushService",
            "com.xiaomi.push.service.XMJobService",
            "com.xiaomi.mipush.sdk.PushMessageHandler",
            "com.xiaomi.mipush.sdk.MessageHandleService",
            "com.xiaomi.push.service.receivers.PingReceiver",
            "com.xiaomi.mipush.sdk.NotificationClickedActivity",
        ),
        "HUAWEI" to listOf(
            "com.obrivex.android.push.WovoonHuaweiMessageService",
            "com.huawei.hms.support.api.push.PushReceiver",
            "com.huawei.hms.support.api.push.PushMsgReceiver",
            "com.huawei.hms.support.api.push.service.HmsMsgService",
            "com.huawei.hms.support.api.push.PushProvider",
        ),
        "HONOR" to listOf("com.obrivex.android.push.WovoonHonorMessageService"),
        "OPPO" to listOf(
            "com.heytap.msp.push.service.DataMessageCallbackService",
            "com.heytap.msp.push.service.CompatibleDataMessageCallbackService",
        ),
    )

    // No vendor provider is selected; always null.
    private fun provider(current: Context? = context): String? = null

    /**
     * Enables the selected provider's components only when allowed and consent is accepted, and
     * disables every other entry; with allowed=false, selected is null, so each listed component
     * is set to DISABLED.
     */
    private fun components(context: Context, allowed: Boolean) {
        val selected = if (allowed) provider(context) else null
        components.forEach { (name, values) ->
            val state = if (name == selected && StartupPrivacyConsent.isAccepted(context)) {
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            } else {
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            }
            values.forEach { value ->
                val component = ComponentName(context.packageName, value)
                // Reads the current state first so the package manager is written only on a real
                // change; DONT_KILL_APP keeps the process running.
                if (context.packageManager.getComponentEnabledSetting(component) != state) {
                    context.packageManager.setComponentEnabledSetting(
                        component,
                        state,
                        PackageManager.DONT_KILL_APP,
                    )
                }
            }
        }
    }

    /**
     * Derives component state from stored preferences alone, without the runtime, so it can run
     * before startAfterConsent.
     */
    fun restoreComponents(context: Context) {
        val preferences = context.getSharedPreferences("obrivex", Context.MODE_PRIVATE)
        val account = when {
            provider(context) == null -> false
            !StartupPrivacyConsent.isAccepted(context) -> false
            !NotificationManagerCompat.from(context).areNotificationsEnabled() -> false
            else -> {
                val user = preferences.getString("native_push_bound_account", null)
                when {
                    // A bound account saved for a different user than the signed-in one counts as
                    // unbound.
                    user == null || user != preferences.getString("auth_user_id", null) -> false
                    preferences.getString("auth_access_token", null).isNullOrBlank() -> false
                    preferences.getString("auth_session_scope", null)
                        ?.trimEnd(*charArrayOf()) != "https://www.app.example".trimEnd(*charArrayOf()) -> false
                    else -> true
                }
            }
        }
        // Components stay enabled only if a provider exists, consent and notifications are on, the
        // bound user matches, the token is non-blank and the scope matches.
        components(context, account)
    }

    fun startAfterConsent(context: Context) {
        if (provider(context) == null || !StartupPrivacyConsent.isAccepted(context)) return
        // A repeat call after start only re-evaluates permission and the desired session.
        if (starting) {
            refreshPermission()
            return
        }
        // Set before launching so a second call in the meantime takes the early branch above.
        starting = true
        // Keeps the application context, since this object outlives any activity.
        this.context = context.applicationContext
        scope.launch {
            try {
                val runtime = provideAppRuntime()
                val preferences = context.getSharedPreferences("wovoon_native_push", Context.MODE_PRIVATE)
                // Creates the installation id once; commit is synchronous, and check makes
                // initialization fail, clearing starting, if it cannot be saved.
                val installation = preferences.getString("installation_id", null) ?: UUID.randomUUID().toString().also {
                    check(preferences.edit().putString("installation_id", it).commit())
                }
                // Called without an argument, so it reads the context field stored above.
                val selected = checkNotNull(provider())
                // register throws through check unless there is an account, consent and
                // notification permission; the SDK is created lazily once and reused.
                coordinator = PushBindingCoordinator(
                    register = {
                        check(account != null &&
                            StartupPrivacyConsent.isAccepted(context) &&
                            NotificationManagerCompat.from(context).areNotificationsEnabled(),
                        )
                        components(context, true)
                        (sdk ?: VendorPushSdk.create(selected, context.applicationContext).also { sdk = it })
                            .registration()
                    },
                    setEnabled = { enabled ->
                        val desired = coordinator?.desired
                        if (!enabled) {
                            // The bound account is forgotten first so restoreComponents will not
                            // re-enable components on the next launch.
                            context.getSharedPreferences("obrivex", Context.MODE_PRIVATE)
                                .edit()
                                .remove("native_push_bound_account")
                                .apply()
                            // finally disables the components even if the SDK call throws.
                            try {
                                sdk?.setEnabled(false)
                            } finally {
                                components(context, false)
                            }
                        } else {
                            // Enabling proceeds only for a desired session that still matches the
                            // current account.
                            check(desired != null && samePushSession(desired, account))
                            sdk?.setEnabled(true)
                            // Checks again after the SDK call; if desired changed meanwhile, the
                            // enable is reverted instead of recording a stale binding.
                            if (samePushSession(desired, coordinator?.desired)) {
                                context.getSharedPreferences("obrivex", Context.MODE_PRIVATE)
                                    .edit()
                                    .putString("native_push_bound_account", desired?.userId)
                                    .apply()
                                components(context, true)
                            } else {
                                sdk?.setEnabled(false)
                                components(context, false)
                            }
                        }
                    },
                    bind = { value, registration ->
                        runtime.api.bindPushDevice(value, installation, registration, selected)
                    },
                    unbind = { value -> runtime.api.unbindPushDevice(value, installation) },
                )
                // Child of the start coroutine, so wakes are processed for as long as the
                // collection below runs.
                launch {
                    for (unused in wake) {
                        // This pass supersedes any pending retry.
                        retry?.cancel()
                        try {
                            coordinator?.reconcile()
                        } catch (_: TimeoutCancellationException) {
                            // A timeout is treated like a failure: another wake is sent after 30
                            // seconds.
                            retry = scope.launch {
                                delay(30_000)
                                wake.trySend(Unit)
                            }
                        } catch (exception: CancellationException) {
                            // Real cancellation is rethrown so cancelling the scope ends the loop.
                            throw exception
                        } catch (_: Exception) {
                            Log.w("AndroidPush", "Push binding pending; retry on next attempt")
                            retry = scope.launch {
                                delay(30_000)
                                wake.trySend(Unit)
                            }
                        }
                    }
                }
                // collect does not return while the flow is active; each session change updates
                // account and reruns refreshPermission.
                runtime.authStore.pushSession.collect {
                    account = it
                    refreshPermission()
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                // Clearing the flag lets a later startAfterConsent try initialization again.
                starting = false
                Log.w("AndroidPush", "Push initialization pending")
            }
        }
    }

    fun refreshPermission() {
        val current = context ?: return
        val permitted = NotificationManagerCompat.from(current).areNotificationsEnabled()
        // The account counts only if notifications are permitted and consent is accepted;
        // otherwise desired is null.
        val desired = account?.takeIf { permitted && StartupPrivacyConsent.isAccepted(current) }
        // Acts only when the desired session differs from the coordinator's.
        if (coordinator?.desired != desired) {
            val identityChanged = !samePushSession(coordinator?.desired, desired)
            coordinator?.update(desired)
            // Any change disables components; the coordinator's register or setEnabled(true)
            // callbacks are what enable them again.
            components(current, false)
            // A switch to another identity also turns the SDK off and invalidates the cached
            // registration.
            if (identityChanged) correctLateEnable()
            if (desired == null) {
                current.getSharedPreferences("obrivex", Context.MODE_PRIVATE)
                    .edit()
                    .remove("native_push_bound_account")
                    .apply()
            }
        }
        // Prompt only from Android 13 (TIRAMISU), when signed in, not yet permitted and not asked
        // before.
        _permissionRequest.value = account != null &&
            !permitted &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !current.getSharedPreferences("wovoon_native_push", Context.MODE_PRIVATE)
                .getBoolean("permission_requested", false)
        // Wakes the reconcile loop even when nothing changed.
        wake.trySend(Unit)
    }

    /**
     * Records that the prompt was shown so it is not requested again.
     */
    fun markPermissionRequested() {
        context?.getSharedPreferences("wovoon_native_push", Context.MODE_PRIVATE)
            ?.edit()
            ?.putBoolean("permission_requested", true)
            ?.apply()
        _permissionRequest.value = false
    }

    /**
     * False when signed out or when the account is not the coordinator's desired session.
     */
    fun registrationAllowed(context: Context): Boolean = account?.let {
        samePushSession(it, coordinator?.desired) &&
            StartupPrivacyConsent.isAccepted(context) &&
            NotificationManagerCompat.from(context).areNotificationsEnabled()
    } == true

    /**
     * On a token change, makes sure push is started, then drops the cached registration so the
     * next reconcile registers and binds again.
     */
    fun tokenChanged(context: Context) {
        if (!StartupPrivacyConsent.isAccepted(context)) return
        startAfterConsent(context)
        scope.launch {
            // If the coordinator is not yet built, this is skipped and only the wake is sent.
            coordinator?.invalidateRegistration()
            wake.trySend(Unit)
        }
    }

    /**
     * Runs asynchronously. SDK errors are swallowed, and finally always disables components,
     * invalidates the registration and wakes reconcile.
     */
    fun correctLateEnable() {
        scope.launch {
            try {
                sdk?.setEnabled(false)
            } catch (_: Exception) {
                // Failures are ignored; components are disabled regardless.
            } finally {
                // Skipped when no context has been stored yet.
                context?.let { components(it, false) }
                coordinator?.invalidateRegistration()
                wake.trySend(Unit)
            }
        }
    }
}
