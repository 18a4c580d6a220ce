package com.obrivex.android.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obrivex.android.platform.AppDetail
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.CommunityPostType

private class HomeStoreAppDetailItem(
    private val listing: AppListing,
    private val detail: AppDetail?,
    private val vm: AppViewModel,
    private val onRequestLogin: () -> Unit,
    private val onOpenCommunity: (CommunityPostType) -> Unit,
    private val activeDetailContent: String,
    private val activeDetailSection: Pair<String, String>,
    private val selectedDetailSection: MutableState<Int>
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        // Section 0 shows updates and 3 the official guide. Every other index, 1 included, falls
        // through to the content document.
        when (selectedDetailSection.value) {
            0 -> {
                WorkUpdates(
                    vm,
                    listing.id,
                    com.obrivex.android.ui.homeStoreDetailUpdateRecords(listing, detail?.versions ?: emptyList()),
                    listing.authorId,
                    onRequestLogin,
                    {
                        // The community target is set to update posts before the tapped post is
                        // opened.
                        onOpenCommunity(CommunityPostType.UPDATE)
                        vm.openCommunityPost(it)
                    }
                )
            }
            3 -> {
                WorkOfficialGuide(vm, listing.id) { onOpenCommunity(CommunityPostType.GUIDE) }
            }
            else -> {
                // Keyed so the document restarts when the listing or the selected section changes.
                key(listing.id, selectedDetailSection.value) {
                    WorkContentDocument(
                        activeDetailContent,
                        "\u6682\u672A\u586B\u5199" + activeDetailSection.first + "\u3002",
                        true
                    )
                }
                // Only section 1 adds the content declaration under the document.
                if (selectedDetailSection.value == 1) {
                    WorkContentDeclaration(listing.contentDeclaration)
                }
            }
        }
        // Every section ends with this 12dp gap.
        Spacer(Modifier.height(12.dp))
    }
}
