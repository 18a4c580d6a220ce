package com.obrivex.android.ui

/**
 * Records a DocumentNode with its row and column position and its rows and columns counts.
 */
internal data class DocumentCell(val node: DocumentNode, val row: Int, val column: Int, val rows: Int, val columns: Int)
