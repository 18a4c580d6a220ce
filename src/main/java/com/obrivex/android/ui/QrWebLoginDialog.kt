/*
 * Composable dialog that opens the QR scanner as soon as it first appears and acts on whatever was
 * scanned. A work code fetches a listing, closes the dialog and hands the listing to onOpenWork. A
 * web-login code fetches an approval for its ticket and shows it; a clock that ticks every second
 * drives the expiry state. Each value is kept as a remembered MutableState, and several are passed
 * whole to QrWebLoginDialogActions so that it reads and writes the same state. Closing sends a
 * server-side cancel only when a ticket is pending and no outcome is settled yet.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.QrWebLoginApproval
import com.obrivex.android.platform.QrWebLoginTicket
import com.obrivex.android.platform.ScannedQrTarget
import com.obrivex.android.platform.nowEpochMillis
import com.obrivex.android.platform.parseScannedQrTarget
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun QrWebLoginDialog(
    vm: AppViewModel,
    accountName: String,
    onOpenWork: (AppListing) -> Unit,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Both the MutableState and a delegated var are kept, so the State object can be handed to the
    // actions helper while this function uses plain assignment.
    val ticketState = remember { mutableStateOf<QrWebLoginTicket?>(null) }
    var ticket by ticketState
    val approvalState = remember { mutableStateOf<QrWebLoginApproval?>(null) }
    var approval by approvalState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val scanningState = remember { mutableStateOf(false) }
    var scanning by scanningState
    val scannerReturnedState = remember { mutableStateOf(false) }
    var scannerReturned by scannerReturnedState
    // Kept out of the helper's parameters; only inspect sets it, and it hides the dialog while a
    // work listing loads.
    var openingWork by remember { mutableStateOf(false) }
    val doneState = remember { mutableStateOf(false) }
    var done by doneState
    val confirmationAttemptedState = remember { mutableStateOf(false) }
    var confirmationAttempted by confirmationAttemptedState
    var now by remember { mutableStateOf(nowEpochMillis()) }
    // Is false while there is no approval or no expiry time. For example, with expiresAtMillis
    // 10_000, a tick at 9_999 gives false and the next tick at 10_999 gives true.
    val expired = approval?.expiresAtMillis?.let { now >= it } == true

    // Ticks the clock once a second so the expiry state stays current.
    LaunchedEffect(approval) {
        // The effect is keyed on approval, so it restarts when a new approval arrives. Leaving
        // composition cancels it inside delay, which ends the loop.
        while (true) {
            now = nowEpochMillis()
            delay(1_000)
        }
    }

    // Turns raw scanner text into an action. If parsing fails, the exception message becomes the
    // error and nothing is requested.
    fun inspect(raw: String) {
        val target = try {
            parseScannedQrTarget(raw)
        } catch (e: IllegalArgumentException) {
            error = e.message
            return
        }
        // openingWork makes the early return below render nothing while the listing loads, so the
        // dialog never flashes up for a work code.
        if (target is ScannedQrTarget.Work) {
            openingWork = true
            busy = true
            error = null
            scope.launch {
                try {
                    val listing = vm.communityRequest(
                        block = listingFor(target),
                    )
                    // Closes this dialog before opening the work, so the two never show at once.
                    onClose()
                    onOpenWork(listing)
                } catch (e: CancellationException) {
                    // Cancellation of the scope is rethrown so it is not shown as a user-facing
                    // error.
                    throw e
                } catch (e: Exception) {
                    error = e.message ?: "作品暂时无法打开，请稍后重新扫描。"
                } finally {
                    openingWork = false
                    busy = false
                }
            }
            return
        }
        // Any target that is not Work is treated as a web-login ticket.
        ticket = (target as ScannedQrTarget.WebLogin).ticket
        // The ticket is copied to a local so the coroutine uses the scanned value even if the
        // state changes later.
        val captured = ticket ?: return
        busy = true
        error = null
        scope.launch {
            try {
                approval = vm.communityRequest(
                    requireLogin = true,
                    block = ticketRequest(captured),
                )
                // Only the exact status "CONFIRMED" counts as done; any other status leaves the
                // approval shown for a decision.
                done = approval?.status == "CONFIRMED"
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message ?: "无法核对登录设备，请重试"
            } finally {
                busy = false
            }
        }
    }

    // An empty scan (null) closes the dialog. A scanner error keeps it open and shows the message.
    val scan = rememberLoginQrScanner(
        onResult = { scanned ->
            scanning = false
            scannerReturned = true
            if (scanned == null) {
                onClose()
            } else {
                inspect(scanned)
            }
        },
        onError = { message ->
            scanning = false
            scannerReturned = true
            error = message
        },
    )
    // Runs once when the dialog enters composition. The guard stops a second scan from starting
    // while one is already running or a request is busy.
    LaunchedEffect(Unit) {
        if (!busy && !scanning) {
            error = null
            scannerReturned = false
            scanning = true
            scan()
        }
    }

    // Nothing is drawn until the scanner has returned at least once.
    if (!scannerReturned || openingWork) return

    fun cancel() {
        // Ignored while a request or scan is running, so a dismiss cannot race a pending result.
        if (busy || scanning) return
        val current = approval
        val scanned = ticket
        // Nothing pending on the server side: just close.
        if (done || confirmationAttempted || expired || scanned == null) {
            onClose()
            return
        }
        busy = true
        error = null
        scope.launch {
            try {
                // Sends the scanned ticket together with the current approval, which may still be
                // null.
                vm.communityRequest(
                    requireLogin = true,
                    block = cancelRequestFor(scanned, current),
                )
                onClose()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The dialog stays open after a failed cancel, so the user can retry.
                error = "取消结果尚未确认，请重试或等待网页二维码过期"
            } finally {
                busy = false
            }
        }
    }

    AppConfirmationDialog(
        onDismissRequest = { cancel() },
        title = { Text(loginQrDialogTitle(done = done, hasTicket = ticket != null)) },
        text = {
            QrWebLoginDialogBody(
                accountName = accountName,
                expired = expired,
                done = done,
                scanning = scanning,
                approval = approval,
                now = now,
                error = error,
                busy = busy,
            )
        },
        confirmButton = { Column {
            AsyncAppButton(
                text = "扫描作品二维码",
                enabled = !busy && !scanning && !done && (approval == null || expired),
                onClick = {
                    error = null
                    scannerReturned = false
                    scanning = true
                    scan()
                },
                minWidth = 0.dp,
                height = 48.dp,
            )
            QrWebLoginDialogActions(
                onClose = onClose,
                expired = expired,
                scope = scope,
                vm = vm,
                scan = scan,
                doneState = doneState,
                approvalState = approvalState,
                busyState = busyState,
                scanningState = scanningState,
                errorState = errorState,
                confirmationAttemptedState = confirmationAttemptedState,
                ticketState = ticketState,
                scannerReturnedState = scannerReturnedState,
            )
        } },
        dismissButton = if (done) {
            // Once done, there is no dismiss button; onDismissRequest still runs cancel, which
            // then just closes.
            null
        } else {
            {
                ConfirmationButton(
                    onClick = { cancel() },
                    enabled = !busy && !scanning,
                ) {
                    // The label reads as close when nothing can be cancelled: a confirmation was
                    // attempted or no ticket was scanned.
                    Text(if (confirmationAttempted || ticket == null) "关闭" else "取消")
                }
            }
        },
        kind = ConfirmationKind.Security,
    )
}
