/*
 * Two constants, Conversations and Notifications, with no other members.
 */
package com.obrivex.android.ui

internal enum class MessagesEntryPoint { Conversations, Notifications }
