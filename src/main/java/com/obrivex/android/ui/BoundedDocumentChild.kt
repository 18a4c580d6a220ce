/*
 * Adapts an index-taking composable into a no-argument one that reads the shared mutable index
 * each time it is invoked.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import kotlin.jvm.internal.Ref

private class BoundedDocumentChild(
    private val content: @Composable (Int) -> Unit,
    private val index: Ref.IntRef,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() = content(index.element)
}
