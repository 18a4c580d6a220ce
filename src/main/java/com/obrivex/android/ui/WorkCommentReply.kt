package com.obrivex.android.ui

/** The comment a draft answers: its id and the name shown as "回复 name". */
internal class WorkCommentReply(val id: String, val name: String)
