/*
 * An exception carrying a reason code, with its message built by complianceFailureMessage.
 */
package com.obrivex.android.platform

class ComplianceFailure(val reasonCode: String) :
    IllegalStateException(complianceFailureMessage(reasonCode))
