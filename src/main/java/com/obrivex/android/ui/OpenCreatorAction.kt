package com.obrivex.android.ui

import com.obrivex.android.platform.SearchCreator

/**
 * 打开列表中的创作者
 *
 * @property onOpenCreator 创作者点击事件
 * @property creator 创作者
 */
internal class OpenCreatorAction(
    private val onOpenCreator: (String) -> Unit,
    private val creator: SearchCreator
) : () -> Unit {
    override fun invoke() {
        // Only the creator id reaches the listener, never the whole creator.
        onOpenCreator(creator.id)
    }

}
