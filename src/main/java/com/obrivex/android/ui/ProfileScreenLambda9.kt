/*
 * Has the same shape as ProfileScreenLambda13 but forwards its 22 captured values, together with
 * the Composer and Int, to profileScreenInvoke9.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class ProfileScreenLambda9(
    val model: AppViewModel,
    val modifier: Modifier,
    val onAction2: (Any?) -> Unit,
    val onAction3: (Any?) -> Unit,
    val onAction4: (Any?) -> Unit,
    val spacing: Float,
    val onAction6: () -> Unit,
    val onAction7: () -> Unit,
    val onAction8: () -> Unit,
    val onAction9: () -> Unit,
    val onAction10: (Any?) -> Unit,
    val onAction11: (Any?) -> Unit,
    val onAction12: () -> Unit,
    val userId: Long,
    val name: String,
    val onAction15: (Any?) -> Unit,
    val onAction16: (Any?) -> Unit,
    val flagA: Boolean,
    val flagB: Boolean,
    val intA: Int,
    val intB: Int,
    val intC: Int,
) : (Composer, Int) -> Unit {
    /**
     * Arguments are positional, so this call must follow profileScreenInvoke9's parameter order
     * exactly, with the Composer and Int last.
     */
    override fun invoke(p1: Composer, p2: Int) = profileScreenInvoke9(model, modifier, onAction2, onAction3, onAction4, spacing, onAction6, onAction7, onAction8, onAction9, onAction10, onAction11, onAction12, userId, name, onAction15, onAction16, flagA, flagB, intA, intB, intC, p1, p2)
}
