/*
 * Holds four floats as one private value, compared by value.
 */
package com.obrivex.android.ui

private data class Quad(val a: Float, val b: Float, val c: Float, val d: Float)
