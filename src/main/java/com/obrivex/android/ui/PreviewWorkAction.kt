/*
 * Click handler that parses the raw work JSON into a CreatorWork, using AbsoluteUrlMapper as its
 * URL mapper, and hands the result to preview. Parsing runs on each click.
 */
package com.obrivex.android.ui

import com.obrivex.android.core.JsonValue
import com.obrivex.android.platform.CreatorWork
import com.obrivex.android.platform.parseCreatorWork

internal class PreviewWorkAction(
    private val preview: (CreatorWork) -> Unit,
    private val work: JsonValue,
) : () -> Unit {
    override fun invoke() {
        preview(parseCreatorWork(work, AbsoluteUrlMapper))
    }
}
