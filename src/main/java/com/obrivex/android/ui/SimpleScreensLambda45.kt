/*
 * Holds a list of strings, the query text, an enabled flag, a hint and a set of string callbacks.
 * It passes them into internalSearchSectionLightweight each time it is invoked, appending the
 * Composer and int it receives.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composer

class SimpleScreensLambda45(
    private val items: List<String>,
    private val query: String,
    private val enabled: Boolean,
    private val onQuery: (String) -> Unit,
    private val hint: String,
    private val onSelect: (String) -> Unit,
    private val onOpen: ((String) -> Unit)?,
    private val onSave: ((String) -> Unit)?,
    private val onShare: ((String) -> Unit)?,
    private val onRemove: ((String) -> Unit)?,
    private val onDelete: ((String) -> Unit)?,
    private val onClear: ((String) -> Unit)?,
    private val changed: Int,
    private val changed1: Int,
    private val defaults: Int,
) : Function2<Composer?, Int, Unit> {

    /**
     * The six nullable callbacks are forwarded as they are, so a null stays null and
     * internalSearchSectionLightweight alone decides what an absent one means.
     */
    override operator fun invoke(p1: Composer?, p2: Int) =
        internalSearchSectionLightweight(
            this.items, this.query, this.enabled,
            this.onQuery, this.hint, this.onSelect,
            this.onOpen, this.onSave, this.onShare,
            this.onRemove, this.onDelete, this.onClear,
            this.changed, this.changed1, this.defaults, p1, p2)
}
