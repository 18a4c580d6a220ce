/*
 * An IllegalStateException subclass that carries only its message.
 */
package com.obrivex.android.platform

class SmsDispatchRejected(message: String) : IllegalStateException(message)
