/*
 * Wraps scanning a web-login ticket as a suspend lambda that, given a PlatformApi, returns the
 * approval that scanWebLogin yields.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.PlatformApi
import com.obrivex.android.platform.QrWebLoginApproval
import com.obrivex.android.platform.QrWebLoginTicket

internal fun ticketRequest(ticket: QrWebLoginTicket): suspend (PlatformApi) -> QrWebLoginApproval = { scanQrWebLogin(it, ticket) }

private suspend fun scanQrWebLogin(api: PlatformApi, ticket: QrWebLoginTicket): QrWebLoginApproval =
    api.scanWebLogin(ticket)
