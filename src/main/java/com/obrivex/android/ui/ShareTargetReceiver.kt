/*
 * Opens the system share chooser and reports back, through a one-shot broadcast, whether the user
 * picked a target. open registers the onShared callback under a random id in the shared receipts,
 * puts that id in the receipt intent's URI, and hands the matching PendingIntent's sender to the
 * chooser. onReceive reads the id back from the URI and completes that receipt.
 */
package com.obrivex.android.ui

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import java.util.UUID

class ShareTargetReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.data?.lastPathSegment ?: return
        // A chosen component is only reported when the user actually picked a share target.
        receipts.complete(
            id,
            intent.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT) !=
                null,
        )
    }

    companion object {
        private val receipts = ShareReceipts(SystemClock::elapsedRealtime)

        internal fun open(
            context: Context,
            send: Intent,
            title: String,
            onShared: () -> Unit,
        ) {
            val id = UUID.randomUUID().toString()
            receipts.register(id, onShared)
            val receipt = Intent(context, ShareTargetReceiver::class.java).apply {
                // Putting the id in the data URI makes each receipt intent distinct, so
                // getBroadcast with request code 0 does not match an earlier pending share.
                data = Uri.parse("wovoon-share://receipt/$id")
            }
            val pending = PendingIntent.getBroadcast(
                context,
                0,
                receipt,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_MUTABLE,
            )
            try {
                context.startActivity(
                    Intent.createChooser(send, title, pending.intentSender)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_GRANT_READ_URI_PERMISSION,
                        ),
                )
            } catch (error: Throwable) {
                // If the chooser cannot start, the broadcast is cancelled and the id is completed
                // as not shared before rethrowing.
                pending.cancel()
                receipts.complete(id, false)
                throw error
            }
        }
    }
}
