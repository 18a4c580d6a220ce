/*
 * Seven composer page identifiers, from WRITE through COMMUNITY.
 */
package com.obrivex.android.ui

enum class ComposerPage {
    WRITE,
    PREVIEW,
    DRAFTS,
    POSTS,
    RECORD,
    RESULT,
    COMMUNITY,
}
