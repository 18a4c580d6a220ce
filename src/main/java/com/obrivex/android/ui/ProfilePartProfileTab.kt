package com.obrivex.android.ui

/** The content tabs of a profile page, in the order the motion tabs show them. */
enum class ProfilePartProfileTab { Works, Articles, Liked, Saved, Community, Activity }
