/*
 * Every registerReceiver overload hands its base call as a lambda to one private helper, which
 * runs it only if the filter passes the package-action check. A weak map notes for each receiver
 * whether it really reached the base context, so unregisterReceiver can skip denied ones. Both
 * paths lock on the wrapper itself.
 */
package com.obrivex.android.privacy

import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler

import java.util.WeakHashMap

/**
 * Context wrapper that denies receiver registrations observing package
 * added/removed/replaced broadcasts; all other registrations pass through.
 */
internal class NoPackageObservationContext(base: Context) : ContextWrapper(base) {
  /**
   * True means registered with the base context and false means denied. Weak keys let unreferenced
   * receivers drop out.
   */
  private val registrations = WeakHashMap<BroadcastReceiver, Boolean>()

  private fun register(
    receiver: BroadcastReceiver?,
    filter: IntentFilter,
    register: () -> Intent?,
  ): Intent? = synchronized(this) {
    // One matching action is enough to deny the whole filter, even if it also lists unrelated
    // actions.
    val observesPackages = (0 until filter.countActions()).any {
      filter.getAction(it) in PACKAGE_OBSERVATION_ACTIONS
    }
    // An existing true entry is left alone, so an already-registered receiver still unregisters at
    // the base context.
    if (observesPackages) {
      // Remember denied receivers so that a later unregister of them
      // does not reach the base context.
      if (receiver != null && receiver !in registrations) registrations[receiver] = false
      return null
    }

    val intent = register()
    // Set only after the base call returns, so a throwing registration adds no entry; this also
    // replaces an earlier false.
    if (receiver != null) registrations[receiver] = true
    intent
  }

  override fun registerReceiver(receiver: BroadcastReceiver?, filter: IntentFilter): Intent? =
    register(receiver, filter) { baseContext.registerReceiver(receiver, filter) }

  override fun registerReceiver(
    receiver: BroadcastReceiver?,
    filter: IntentFilter,
    flags: Int,
  ): Intent? = register(receiver, filter) {
    baseContext.registerReceiver(receiver, filter, flags)
  }

  override fun registerReceiver(
    receiver: BroadcastReceiver?,
    filter: IntentFilter,
    broadcastPermission: String?,
    scheduler: Handler?,
  ): Intent? = register(receiver, filter) {
    baseContext.registerReceiver(receiver, filter, broadcastPermission, scheduler)
  }

  override fun registerReceiver(
    receiver: BroadcastReceiver?,
    filter: IntentFilter,
    broadcastPermission: String?,
    scheduler: Handler?,
    flags: Int,
  ): Intent? = register(receiver, filter) {
    baseContext.registerReceiver(receiver, filter, broadcastPermission, scheduler, flags)
  }

  override fun unregisterReceiver(receiver: BroadcastReceiver) = synchronized(this) {
    // Receivers never seen here give null from remove and are still forwarded; only a recorded
    // denial is swallowed.
    if (registrations.remove(receiver) != false) baseContext.unregisterReceiver(receiver)
  }

  private companion object {
    val PACKAGE_OBSERVATION_ACTIONS = setOf(
      Intent.ACTION_PACKAGE_ADDED,
      Intent.ACTION_PACKAGE_REMOVED,
      Intent.ACTION_PACKAGE_REPLACED,
      Intent.ACTION_PACKAGE_FULLY_REMOVED,
    )
  }
}
