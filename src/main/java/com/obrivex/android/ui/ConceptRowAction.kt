package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import com.obrivex.android.core.JsonValue

/** Opens [concept]'s explanation in the tutorial guide: it becomes the shown concept. */
internal class ConceptRowAction(
    private val concept: JsonValue,
    private val conceptId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        conceptId.value = concept.text("id")
    }
}
