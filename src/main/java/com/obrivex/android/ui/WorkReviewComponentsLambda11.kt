/*
 * Holds the eight arguments of the comments sheet, plus the changed flags of that call, so that
 * the sheet can be recomposed again later on its own.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composer

// Captures the comments sheet arguments and hands them back to it together with the composer.
class `WorkReviewComponentsLambda11`(private val publicationKey: String, private val applicationId: String, private val appObjectId: String, private val onValidateCommentSubmission: (String) -> Unit, private val replyCapabilityLoading: Boolean, private val replyCapabilityError: String?, private val onAddComment: () -> Unit, private val onReplyRestricted: () -> Unit, private val changedFlags: Int) : (Composer, Int) -> Unit {
    /**
     * Passes the stored values, including the captured changedFlags, to
     * restartWorkReviewCommentsSheet, followed by the composer and changed bits given at call
     * time.
     */
    override fun invoke(composer: Composer, changed: Int) = restartWorkReviewCommentsSheet(publicationKey, applicationId, appObjectId, onValidateCommentSubmission, replyCapabilityLoading, replyCapabilityError, onAddComment, onReplyRestricted, changedFlags, composer, changed)
}
