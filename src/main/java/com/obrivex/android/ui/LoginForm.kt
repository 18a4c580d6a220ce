package com.obrivex.android.ui

import com.obrivex.android.platform.AccountRestriction

/**
 * Authentication form state.
 */
data class LoginForm(
    val carrierPending: Boolean = false,
    val carrierAvailable: Boolean = false,
    val guestAvailable: Boolean = false,
    val guestChallenge: String = "",
    val guestExpiresAt: Long = 0L,
    val guestHasRecovery: Boolean = false,
    val guestRecoveryFailed: Boolean = false,
    val guestCreationUncertain: Boolean = false,
    val guestCreationNeedsConfirmation: Boolean = false,
    val guestLegalVersions: List<String> = emptyList(),
    val captchaKey: String = "",
    val captchaImage: String = "",
    val captchaLoading: Boolean = false,
    val smsCaptchaRequired: Boolean = false,
    val captchaQuestion: String? = null,
    val captchaError: String? = null,
    val captchaRequiredNotice: String? = null,
    val smsDirectResultAvailable: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    val accountRestriction: AccountRestriction? = null,
    val registered: Boolean? = null,
    val codeSent: Boolean = false,
    val devSmsCode: String = "",
    val countdown: Int = 0,
    val success: Boolean = false,
    val needsLegalConsent: Boolean = false,
    val needsInitialPassword: Boolean = false,
    val guestRecovering: Boolean = false,
    val noticeMessage: String? = null,
)
