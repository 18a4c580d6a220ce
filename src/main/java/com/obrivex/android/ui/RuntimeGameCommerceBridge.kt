/*
 * Connects a WebView game page to native payment: frames from the launch URL's origin post
 * purchase requests over a web message listener. The bridge checks the order with the compliance
 * controller, shows a confirmation dialog, and then opens the payment redirect in a browser. A
 * shared busy flag and a one-second spacing between accepted requests allow only one checkout at a
 * time. Each stage rechecks valid(), and a polling loop clears the dialog and the flag once it
 * fails. close() stops the coroutines and unregisters the listener.
 */
package com.obrivex.android.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import com.obrivex.android.platform.appForegroundState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class RuntimeGameCommerceBridge(
    private val web: WebView,
    private val compliance: ComplianceController,
    private val launchUrl: String,
) {
    private val activity: Activity? = purchaseActivity(web.context)
    /**
     * Captured once at construction; if it is null or the session later changes, valid() stays
     * false for the rest of this bridge's life.
     */
    private val lease = compliance.play.value.sessionId
    private var dialog: AlertDialog? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var busy = false
    private var closed = false
    /**
     * Starts at -5000 so the first request passes the 1000 ms spacing check even when
     * elapsedRealtime is still small after boot.
     */
    private var lastRequest = -5_000L

    init {
        val uri = Uri.parse(launchUrl)
        // Keeps only the scheme and encoded authority, dropping path and query, so the listener
        // accepts messages from that single origin.
        val origin = "${uri.scheme}://${uri.encodedAuthority}"
        WebViewCompat.addWebMessageListener(
            web,
            "WovoonNativeCommerce",
            setOf(origin),
        ) { _, message, source, mainFrame, reply ->
            val data = message.data ?: return@addWebMessageListener
            // A null result drops the message with no reply at all.
            val request = runtimeCommerceRequest(
                data,
                mainFrame,
                source.toString(),
                origin,
            ) ?: return@addWebMessageListener
            // Rejected requests still get an "unavailable" reply; lastRequest moves only on
            // acceptance, so spacing is measured from the last accepted request.
            if (!valid() || busy || SystemClock.elapsedRealtime() - lastRequest < 1_000) {
                respond(reply, request, "unavailable")
                return@addWebMessageListener
            }
            busy = true
            lastRequest = SystemClock.elapsedRealtime()
            scope.launch {
                try {
                    val checkout = compliance.purchaseCheckout(request.orderId)
                    // If the bridge became invalid during the fetch, the lock is released without
                    // replying.
                    if (!valid()) {
                        busy = false
                        return@launch
                    }
                    // Only a PAYING order with a redirect continues; FULFILLED maps to "finished"
                    // and every other case to "unavailable".
                    if (checkout.status != "PAYING" || checkout.redirect == null) {
                        respond(reply, request, if (checkout.status == "FULFILLED") "finished" else "unavailable")
                        busy = false
                        return@launch
                    }
                    // Formats cents as yuan, for example 1205 gives "12.05" and 7 gives "0.07".
                    val amount = (checkout.amountCents / 100L).toString() +
                        "." + (checkout.amountCents % 100L).toString().padStart(2, '0')
                    // valid() just returned true, which requires a non-null activity.
                    dialog = AlertDialog.Builder(activity!!)
                        .setTitle("Lumenfold 游戏支付")
                        .setMessage("订单 ${checkout.orderNo}\n金额 ¥${amount}\n将打开支付宝官方支付页。到账后由平台发放游戏权益。")
                        .setNegativeButton("取消") { _, _ ->
                            busy = false
                            dialog = null
                            respond(reply, request, "cancelled")
                        }
                        .setOnCancelListener {
                            busy = false
                            dialog = null
                            respond(reply, request, "cancelled")
                        }
                        .setPositiveButton("继续支付") { _, _ ->
                            dialog = null
                            // busy stays set here and is cleared only in the finally block below,
                            // after the second check ends.
                            scope.launch {
                                try {
                                    val latest = compliance.purchaseCheckout(request.orderId)
                                    // Fetches the order again so that a changed amount or a lost
                                    // redirect aborts; error() throws, and the catch below replies
                                    // "unavailable".
                                    if (!valid() || latest.amountCents != checkout.amountCents) error("Check failed.")
                                    val redirect = latest.redirect ?: error("Order no longer payable")
                                    activity!!.startActivity(
                                        Intent(Intent.ACTION_VIEW, Uri.parse(redirect))
                                            .addCategory(Intent.CATEGORY_BROWSABLE),
                                    )
                                    respond(reply, request, "opened")
                                } catch (failure: CancellationException) {
                                    // Rethrown so that cancelling the scope in close() ends the
                                    // coroutine; the finally block still clears busy.
                                    throw failure
                                } catch (_: Exception) {
                                    respond(reply, request, "unavailable")
                                } finally {
                                    busy = false
                                }
                            }
                        }
                        .show()
                } catch (failure: CancellationException) {
                    throw failure
                } catch (_: Exception) {
                    busy = false
                    respond(reply, request, "unavailable")
                }
            }
        }
        // Dismisses the dialog and releases the lock once the bridge is no longer valid.
        scope.launch {
            while (isActive) {
                // Rechecks every 250 ms, because valid() reads state that offers no callback here.
                delay(250)
                if (!valid()) {
                    dialog?.dismiss()
                    dialog = null
                    busy = false
                }
            }
        }
    }

    private fun valid(): Boolean {
        // The activity?.isFinishing == false test also guarantees that activity is non-null for
        // the calls that follow.
        return !closed && activity?.isFinishing == false && !activity.isDestroyed &&
            lease != null &&
            compliance.play.value.sessionId == lease &&
            compliance.canRender(launchUrl) &&
            appForegroundState().value &&
            web.url?.let { isSameRuntimeOrigin(it, launchUrl) } == true
    }

    fun close() {
        // Repeated calls return at once.
        if (closed) return
        closed = true
        dialog?.dismiss()
        dialog = null
        scope.cancel()
        WebViewCompat.removeWebMessageListener(web, "WovoonNativeCommerce")
    }

    private fun respond(
        reply: JavaScriptReplyProxy,
        request: RuntimeCommerceRequest,
        status: String,
    ) {
        // After close(), replies are dropped silently.
        if (!closed) reply.postMessage(runtimeCommerceReply(request.id, status))
    }

}
