/*
 * Builds the body rows of a work's store detail screen inside a lazy list. HomeStoreAppDetailItem
 * draws the metrics strip, PK preview, honours and the run and APK download buttons.
 * HomeStoreAppDetailSectionItem reads the shared selectedDetailSection state to choose which
 * section body to show. HomeStoreAppDetailInfoItem wraps the info block in a bordered card.
 * Mutable state such as the download busy flag and the selected section is passed in from the
 * caller, so writes made here are seen by every other reader of the same state.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obrivex.android.platform.AppDetail
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.CommunityPostType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 首页作品 Store 详情的主内容 item：指标、PK 预览、荣誉、运行按钮、APK 下载按钮。
 */
internal class HomeStoreAppDetailItem(
    private val listing: AppListing,
    private val detailListState: LazyListState,
    private val onFavorite: () -> Unit,
    private val favorited: Boolean,
    private val selectionKnown: Boolean,
    private val workVote: WorkVoteUi,
    private val castVote: (String) -> Unit,
    private val canPlayOnline: Boolean,
    private val tabletDetail: Boolean,
    private val onRun: () -> Unit,
    private val bothActionsUnavailable: Boolean,
    private val apkDownloadAvailable: Boolean,
    private val apkDownloadLabel: String,
    private val apkDownloadBusy: MutableState<Boolean>,
    private val loggedIn: Boolean,
    private val onRequestLogin: () -> Unit,
    private val apkDownloadScope: CoroutineScope,
    private val vm: AppViewModel,
) {
    /**
     * Being an operator extension on LazyItemScope, an instance is called like a function inside
     * an item block. Rows are laid out top to bottom with fixed spacers between them.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // Views and favourites come from the remembered displayed metrics, while run count and
        // downloads are read straight from the listing.
        val m = rememberDisplayedWorkMetrics(listing)
        // The strip also gets whether the detail list is scrolling right now, read from
        // detailListState on each recomposition.
        homeStoreWorkMetricStrip(
            m.views, listing.runCount, listing.downloads, m.favorites,
            onFavorite, detailListState.isScrollInProgress, favorited, selectionKnown,
        )
        Spacer(Modifier.height(2.dp))
        WorkDetailPkPreview(listing.id, workVote, castVote)
        WorkHonors(listing.id)
        Spacer(Modifier.height(4.dp))
        // Remembered so press tracking survives recomposition. The same source is handed to the
        // run Button, so its presses drive targetPressed.
        val targetInteractionSource = remember { MutableInteractionSource() }
        val targetPressed by targetInteractionSource.collectIsPressedAsState()
        // Order matters: when online play is unavailable the disabled colour wins even while
        // pressed. Otherwise a press gives white and the resting state gives onPrimary.
        val targetLoginColor = when {
            !canPlayOnline -> Color(0xFFA3A8B0)
            targetPressed -> Color.White
            else -> MaterialTheme.colorScheme.onPrimary
        }
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // While pressed, the container also switches to a fixed colour. On tablets
            // boundedActionWidth limits the width instead of filling the row.
            Button(
                onClick = onRun,
                modifier = (if (tabletDetail) Modifier.boundedActionWidth() else Modifier.fillMaxWidth())
                    .height(48.dp),
                enabled = canPlayOnline,
                shape = AppCorners.control,
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (targetPressed) Color(0xFFF19100) else MaterialTheme.colorScheme.primary,
                    contentColor = targetLoginColor,
                    disabledContainerColor = Color(0xFFF2F3F5),
                    disabledContentColor = Color(0xFFA3A8B0),
                ),
                contentPadding = PaddingValues(horizontal = 18.dp),
                interactionSource = targetInteractionSource,
            ) {
                // The colour is set on the Text as well as through contentColor, so the label
                // always follows targetLoginColor. With one line, no wrapping and visible
                // overflow, a long label draws past its bounds rather than being cut.
                Text(
                    text = homeStoreRunButtonLabel(bothActionsUnavailable),
                    color = targetLoginColor,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Visible,
                    textAlign = TextAlign.Center,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // The click lambda is remembered against every value it captures, so a new lambda is
            // built only when one of them changes.
            OutlinedButton(
                onClick = remember(apkDownloadBusy, apkDownloadAvailable, loggedIn, onRequestLogin, apkDownloadScope, vm, listing) {
                    {
                        // Repeating the busy and availability checks inside the handler means a
                        // second click that lands before recomposition disables the button does
                        // nothing.
                        if (!apkDownloadBusy.value && apkDownloadAvailable) {
                            if (!loggedIn) {
                                // A logged-out user is sent to login and busy stays false, so the
                                // button stays usable after returning.
                                onRequestLogin()
                            } else {
                                // Busy is set before launching, so the spinner appears and the
                                // button disables at once. Nothing in this method sets it back, so
                                // clearing it depends on downloadApk's callback.
                                apkDownloadBusy.value = true
                                apkDownloadScope.launch {
                                    vm.downloadApk(listing) { apkDownloadBusy.value = it }
                                }
                            }
                        }
                    }
                },
                modifier = (if (tabletDetail) Modifier.boundedActionWidth() else Modifier.fillMaxWidth())
                    .heightIn(min = 48.dp)
                    .semantics {
                        // The first matching case wins: an unsupported platform, then a work not
                        // yet open, then the label with a suffix.
                        contentDescription = when {
                            !supportsWorkApkDownload() -> "本地下载，APK 仅支持 Android 设备"
                            !apkDownloadAvailable -> "本地下载，作品尚未开放"
                            else -> "$apkDownloadLabel Android 安装包"
                        }
                    },
                enabled = apkDownloadAvailable && !apkDownloadBusy.value,
                shape = AppCorners.control,
                border = BorderStroke(1.dp, AppPalette.divider),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = Color.White,
                    contentColor = AppPalette.textPrimary,
                    disabledContainerColor = if (apkDownloadAvailable) Color(0xFFE9EBEF) else Color(0xFFF2F3F5),
                    disabledContentColor = Color(0xFFA3A8B0),
                ),
                contentPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp),
            ) {
                // While busy, a small spinner sits beside a plain label. Otherwise the label alone
                // may wrap to two lines and ends with an ellipsis.
                if (apkDownloadBusy.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(apkDownloadLabel, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                } else {
                    Text(
                        apkDownloadLabel,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
        Spacer(Modifier.height(10.dp))
    }
}

/**
 * Draws the body for whichever index selectedDetailSection holds, then a fixed 12 dp gap. Unlike
 * the item above, invoke takes the LazyItemScope as an ordinary parameter.
 */
internal class HomeStoreAppDetailSectionItem(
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
        // Section 0 shows updates, 2 the reviews and 3 the official guide. Every other index, 1
        // included, falls through to the content document.
        when (selectedDetailSection.value) {
            0 -> {
                // Update records are built from the listing plus the detail's versions, falling
                // back to an empty list while detail is null.
                WorkUpdates(
                    vm,
                    listing.id,
                    com.obrivex.android.ui.homeStoreDetailUpdateRecords(listing, detail?.versions ?: emptyList()),
                    listing.authorId,
                    onRequestLogin,
                    {
                        // The community view is first switched to the UPDATE type, then the view
                        // model opens the chosen post.
                        onOpenCommunity(CommunityPostType.UPDATE)
                        vm.openCommunityPost(it)
                    }
                )
            }
            // Section 2 holds the work's reviews.
            2 -> {
                WorkReviewSection(vm, listing, onRequestLogin)
            }
            3 -> {
                // Opening the guide only switches the community view to the GUIDE type; no post is
                // passed.
                WorkOfficialGuide(vm, listing.id) { onOpenCommunity(CommunityPostType.GUIDE) }
            }
            else -> {
                // Keyed so the document restarts when the listing or the selected section changes.
                key(listing.id, selectedDetailSection.value) {
                    // The fallback text is built around activeDetailSection.first, so each section
                    // gets its own empty-state wording.
                    WorkContentDocument(
                        activeDetailContent,
                        "\u6682\u672A\u586B\u5199" + activeDetailSection.first + "\u3002",
                        true
                    )
                }
                // The listing's content declaration is added below the document only for section
                // 1, not for other fallthrough indices.
                if (selectedDetailSection.value == 1) {
                    WorkContentDeclaration(listing.contentDeclaration)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Wraps HomeStoreAppDetailInfoBlock in a full-width card with a fixed fill and border, then leaves
 * a 12 dp gap before the next list item. The expanded flag, tags and competition tag state are
 * passed through unchanged, so any toggling is done inside the block.
 */
@Composable
internal fun LazyItemScope.HomeStoreAppDetailInfoItem(
    informationExpanded: MutableState<Boolean>,
    listing: AppListing,
    detailTags: List<String>,
    competitionTags: State<Set<String>>,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppCorners.card,
        color = Color(0xFFF9FAFB),
        border = BorderStroke(1.dp, Color(0xFFE9ECF2)),
        content = { HomeStoreAppDetailInfoBlock(informationExpanded, listing, detailTags, competitionTags) },
    )
    Spacer(Modifier.height(12.dp))
}
