/*
 * Maps every item to a null key, whatever its value.
 */
package com.obrivex.android.ui

private object ProfileSocialUserKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
