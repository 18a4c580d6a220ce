package com.obrivex.android.ui

/** Opens the system pickers for community media; what is picked reaches rememberCommunityMediaPicker's onPicked. */
interface CommunityMediaPicker {
    fun images(single: Boolean = false)
    fun video()
    fun attachment()
    fun audio()
}
