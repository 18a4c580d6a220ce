/*
 * Signals an unconfirmed submission result, so users should check records before resubmitting.
 */
package com.obrivex.android.platform

class CommunitySubmissionUnconfirmedException :
    IllegalStateException("提交结果尚未确认，请先查看提交记录，避免重复提交")
