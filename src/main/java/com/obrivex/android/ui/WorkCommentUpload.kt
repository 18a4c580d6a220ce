/*
 * Declares an empty internal class with no members or state.
 */
package com.obrivex.android.ui

internal class WorkCommentUpload
