/*
 * Binds one user to the open callback, so a click handler can pass that user on.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.UserSocialProfile

private class ProfileSocialUserOpen(
    private val onOpenUser: (UserSocialProfile) -> Unit,
    private val user: UserSocialProfile
) : () -> Unit {
    override fun invoke() {
        onOpenUser(user)
    }
}
