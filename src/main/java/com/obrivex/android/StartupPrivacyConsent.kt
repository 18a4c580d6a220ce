/*
 * Stores whether the user accepted the published policies, and shows a Compose gate that asks for
 * that acceptance. The receipt sits in private shared preferences. isAccepted needs two things: no
 * gate on screen, and a stored receipt that isPublishedPolicyReceipt accepts. show raises the gate
 * flag, then hands the controller callbacks that read the receipt, save it and clear the flag. It
 * calls onAccepted once the gate lets its content through.
 */
package com.obrivex.android

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import com.obrivex.android.platform.StartupPolicyController
import com.obrivex.android.platform.isPublishedPolicyReceipt
import com.obrivex.android.ui.PlatformBackHandler
import com.obrivex.android.ui.PublishedStartupGate
import com.obrivex.android.ui.ObriVexTheme

internal object StartupPrivacyConsent {
    private const val PREFERENCES = "wovoon_startup_privacy"
    const val RECEIPT_KEY = "accepted_published_policies"

    // True while the startup gate is on screen, so isAccepted reports false until the policies are accepted.
    @Volatile
    @JvmField
    internal var isStartupGateActive = false

    internal fun hasAcceptedReceipt(receipt: String?): Boolean = isPublishedPolicyReceipt(receipt)

    internal fun acceptedReceipt(context: Context): String? =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(RECEIPT_KEY, null)

    /**
     * A missing preference yields null, which goes straight to the receipt check. While the gate
     * flag is set, the result is false whatever is stored.
     */
    fun isAccepted(context: Context): Boolean = !isStartupGateActive && hasAcceptedReceipt(acceptedReceipt(context))

    fun show(activity: ComponentActivity, onAccepted: () -> Unit) {
        // Set before setContent, so isAccepted already reports false when the gate appears. The
        // flag stays up until allowAccess(true) runs.
        isStartupGateActive = true
        activity.setContent {
            ObriVexTheme {
                // Back closes and removes the task, so back navigation cannot get past the gate.
                PlatformBackHandler(enabled = true) { activity.finishAndRemoveTask() }
                val controller =
                    remember {
                        val preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                        // commit writes synchronously, so the receipt is stored when saveReceipt
                        // returns.
                        StartupPolicyController(
                            readReceipt = { preferences.getString(RECEIPT_KEY, null) },
                            saveReceipt = { receipt ->
                                preferences
                                    .edit()
                                    .putString(RECEIPT_KEY, receipt)
                                    .putLong("accepted_at", System.currentTimeMillis())
                                    .commit()
                            },
                            allowAccess = { accepted ->
                                isStartupGateActive = !accepted
                            },
                        )
                    }
                PublishedStartupGate(
                    controller = controller,
                    onDismiss = { activity.finishAndRemoveTask() },
                ) {
                    // With the Unit key, onAccepted runs once when the accepted content enters
                    // composition, not on every recomposition.
                    LaunchedEffect(Unit) { onAccepted() }
                }
            }
        }
    }
}
