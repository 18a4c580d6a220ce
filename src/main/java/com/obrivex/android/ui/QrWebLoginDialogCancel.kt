/*
 * Builds a deferred cancel call for a ticket. Given a PlatformApi, the returned lambda cancels the
 * web login and passes the approval's account version, or null without an approval.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.PlatformApi
import com.obrivex.android.platform.QrWebLoginApproval
import com.obrivex.android.platform.QrWebLoginTicket

internal fun cancelRequestFor(ticket: QrWebLoginTicket, approval: QrWebLoginApproval?): suspend (PlatformApi) -> Unit =
    { cancelQrWebLogin(it, ticket, approval) }

private suspend fun cancelQrWebLogin(
    api: PlatformApi,
    ticket: QrWebLoginTicket,
    approval: QrWebLoginApproval?,
) {
    api.cancelWebLogin(ticket, approval?.accountVersion)
}
