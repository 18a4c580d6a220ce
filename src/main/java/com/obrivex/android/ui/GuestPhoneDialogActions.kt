/*
 * Groups the callbacks for a phone and SMS-code dialog into one immutable value.
 */
package com.obrivex.android.ui

/**
 * onRestart defaults to a no-op, so callers may omit it; every other callback must be supplied.
 */
data class GuestPhoneDialogActions(
    val onClose: () -> Unit,
    val onPhoneChange: (String) -> Unit,
    val onCodeChange: (String) -> Unit,
    val onRequestSms: () -> Unit,
    val onVerify: () -> Unit,
    val onAcknowledgedChange: (Boolean) -> Unit,
    val onConfirm: () -> Unit,
    val onCancelOperation: () -> Unit,
    val onQuery: () -> Unit,
    val onRestart: () -> Unit = {},
)
