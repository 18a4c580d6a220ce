/*
 * Checks a CONNECT request head and extracts its target host.
 */
@file:JvmName("GameDnsTunnelKt")

package com.obrivex.android.platform

fun parseGameTunnelTarget(header: String): String? {
    if (!header.endsWith("\r\n\r\n") || header.length > 8_192) return null
    val line = header.substringBefore("\r\n").split(' ')
    if (line.size != 3 || line[0] != "CONNECT" || line[2] !in listOf("HTTP/1.0", "HTTP/1.1")) return null
    if (!line[1].endsWith(":443")) return null
    // For example, "Gateway.Example:443" yields "gateway.example"; hosts outside the gateway set
    // give null.
    return line[1].removeSuffix(":443").lowercase().takeIf(::isGatewayDnsHost)
}
