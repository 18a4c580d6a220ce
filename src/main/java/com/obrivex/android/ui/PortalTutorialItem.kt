package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obrivex.android.core.JsonValue

class PortalTutorialItem(
    private val items: List<JsonValue>,
    private val conceptId: MutableState<String>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) = with(scope) {
        // Every row gets the same conceptId state object, so a change made through one card is
        // seen by all.
        // The concept's row (ConceptRowContent) in a portal card.
        PortalCard { ConceptRowContent(items[index], conceptId)(this) }
    }
}
