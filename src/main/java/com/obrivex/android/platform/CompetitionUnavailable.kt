package com.obrivex.android.platform

/** The content is not yet published, has been withdrawn, or is currently unavailable. */
class CompetitionUnavailable : IllegalStateException("内容尚未发布、已撤回或暂不可用，请刷新后确认")
