package com.obrivex.android.ads

import com.obrivex.android.ui.RewardedAdCallbackOwner
import org.junit.Assert.assertEquals
import org.junit.Test

/** A rewarded placement's ad ownership: every ad it was handed is destroyed once, the presented one only at close. */
class RewardedAdOwnershipTest {
    @Test
    fun everyLoadedAdIsDestroyedOnceAndThePresentedOneOnlyAtClose() {
        val destroyed = mutableListOf<String>()
        val owner = RewardedAdCallbackOwner<String> { destroyed += it }
        owner.loaded("first")
        owner.loaded("second")
        owner.cached("second")
        owner.loaded("late")
        owner.cached("second")
        assertEquals(listOf("first", "late"), destroyed)
        owner.close()
        assertEquals(listOf("first", "late", "second"), destroyed)
    }
}
