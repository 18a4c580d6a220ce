/*
 * Holds geometry for a category selection, with width and items kept as snapshot state so that
 * readers of them recompose when they change.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntRect

internal class CategorySelectionGeometry {
    /**
     * This is a plain field, not snapshot state, so assigning it triggers no recomposition.
     */
    var coordinates: LayoutCoordinates? = null
    var width by mutableIntStateOf(0)
    val items: SnapshotStateMap<Int, IntRect> = mutableStateMapOf()
}
