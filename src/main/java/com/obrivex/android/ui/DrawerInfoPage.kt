/*
 * Lists exactly two drawer info pages: Contact and About.
 */
package com.obrivex.android.ui

internal enum class DrawerInfoPage { Contact, About }
