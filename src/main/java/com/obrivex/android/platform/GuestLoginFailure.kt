package com.obrivex.android.platform

/** A definite guest-login refusal from the server (GUEST_CHALLENGE_EXPIRED, GUEST_RECOVERY_UNAVAILABLE). */
class GuestLoginFailure(val code: String, message: String) : Exception(message)
