/*
 * Shows a row labelled with the concept's "label" text and an action built from the concept and
 * the shared concept id.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.obrivex.android.core.JsonValue

class ConceptRowContent(private val concept: JsonValue, private val conceptId: MutableState<String>) {
    @Composable operator fun invoke(portalCard: ColumnScope) {
        // The action is remembered per state and concept, so recomposition reuses it until either
        // of them changes.
        CreatorRow(title = concept.text("label"), icon = Icons.Default.MenuBook, action = remember(conceptId, concept) { ConceptRowAction(concept, conceptId) })
    }
}
