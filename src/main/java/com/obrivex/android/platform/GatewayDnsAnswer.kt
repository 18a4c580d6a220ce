/*
 * Holds resolved addresses and the TTL in seconds used for caching.
 */
package com.obrivex.android.platform

import java.net.InetAddress

data class GatewayDnsAnswer(val addresses: List<InetAddress>, val ttlSeconds: Long)
