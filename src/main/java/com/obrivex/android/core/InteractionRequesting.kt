package com.obrivex.android.core

/** Shows an [InteractionRequest] to the user and suspends until it is answered. */
interface InteractionRequesting {
    suspend fun request(request: InteractionRequest): InteractionResolution
}
