/*
 * Lists the four interaction kinds, and each constant's name is exactly its lowercase identifier.
 */
package com.obrivex.android.core

enum class InteractionKind { ask, plan, permission, clarification }
