package com.obrivex.android.ui

/** Kind of row in the chat list. */
enum class UiRole { User, Assistant, Thinking, Tool, Todos, Estimate, Error, Deliver }
