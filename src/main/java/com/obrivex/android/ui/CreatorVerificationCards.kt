/*
 * Decides whether an account has made a real creator submission and draws the creator verification
 * page with its credential cards. confirmedSubmission reads one portal list. rememberSubmission
 * resolves the submission flag in a fixed order: a caller-supplied known value, then a result
 * cached on the view model, then up to two portal requests. Results are cached only for the
 * account generation and profile that started the lookup. PortalVerification combines identity
 * status and submission status into a count of verifications out of two. The remaining composables
 * lay out card rows and buttons.
 */
package com.obrivex.android.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Error
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.TaskAlt
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.core.JsonValue
import com.obrivex.android.resources.CreatorAuth_Gold
import com.obrivex.android.resources.CreatorAuth_Silver
import com.obrivex.android.resources.DevelopmentAuth_Gold
import com.obrivex.android.resources.DevelopmentAuth_Silver
import com.obrivex.android.resources.Res
import com.obrivex.android.platform.UserProfile
import java.util.concurrent.CancellationException
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

// Null when the list cannot be attributed to the owner; otherwise whether any entry counts as a real submission.
internal fun JsonValue?.confirmedSubmission(owner: String?): Boolean? {
    // A missing or non-array value returns null before the owner is looked at.
    val list = this?.arrayValue ?: return null
    if (owner.isNullOrBlank()) return null
    // One entry with a different authorId, or a blank id or status, makes the whole list
    // unattributable. An empty list passes this check.
    if (!list.all { text(it, "authorId") == owner && !text(it, "id").isNullOrBlank() && !text(it, "status").isNullOrBlank() }) return null
    // An empty list returns false here, which confirms the owner has no submissions. Example: one
    // owned entry with status "DRAFT" and no publishedAt gives false; with status "HIDDEN" it
    // gives true.
    return list.any {
        !text(it, "publishedAt").isNullOrBlank() ||
            text(it, "status") in setOf("PUBLISHED", "PENDING_REVIEW", "DEPLOYING", "HIDDEN", "REJECTED")
    }
}

@Composable
internal fun rememberSubmission(vm: AppViewModel, owner: String?, known: Boolean?, refresh: Int = 0, active: Boolean = true): SubmissionState {
    // With no owner, no state is read and no request runs; the known value passes through with no
    // failure flag.
    if (owner.isNullOrBlank()) return SubmissionState(known)
    val generation by vm.accountUiGeneration.collectAsState()
    val confirmed by vm.confirmedCreatorSubmission.collectAsState()
    // A cached pair is used only when it belongs to this owner, so a result from a previous
    // account is ignored.
    val fallback = confirmed?.takeIf { it.first == owner }?.second
    // Keyed on owner and generation, so the failure flag starts fresh when either changes.
    val failed = remember(owner, generation) { mutableStateOf(false) }
    // Stores the result only while the same account generation and profile are still active.
    fun confirm(generation: Long, result: Boolean) {
        if (vm.accountUiGeneration.value == generation && vm.profile.value?.id == owner) {
            vm.confirmedCreatorSubmission.value = owner to result
        }
        // The failure flag is cleared even when a stale result is not cached.
        failed.value = false
    }
    // Any key change relaunches the lookup, so raising refresh forces a new lookup.
    LaunchedEffect(owner, generation, known, refresh, active) {
        // An inactive caller makes no requests and shows only the known or cached value.
        if (!active) return@LaunchedEffect
        // The generation is captured at launch, so a result that arrives after an account switch
        // fails the check in confirm.
        val generation = vm.accountUiGeneration.value
        // A known value skips the network and is cached directly.
        if (known != null) {
            confirm(generation, known)
            return@LaunchedEffect
        }
        failed.value = false
        // Any failure except cancellation becomes null. Cancellation is rethrown so the effect
        // stops when its keys change or it leaves composition.
        val manage = try { vm.readCreatorPortal("/api/apps/mine/manage").confirmedSubmission(owner) } catch (error: CancellationException) { throw error } catch (_: Exception) { null }
        // Only true ends the lookup here; false from an empty manage list still needs the reviews
        // list.
        if (manage == true) {
            confirm(generation, true)
            return@LaunchedEffect
        }
        // If the reviews request fails, the lookup ends marked as failed, with no result.
        val reviews = try { vm.readCreatorPortal("/api/apps/mine/reviews") } catch (error: CancellationException) { throw error } catch (_: Exception) { failed.value = true; return@LaunchedEffect }
        try {
            val values = reviews.arrayValue
            when {
                // Example: manage false and reviews [] gives false; manage null and reviews []
                // falls to the failure branch.
                values?.any { !text(it, "appId").isNullOrBlank() } == true -> confirm(generation, true)
                values?.isEmpty() == true && manage == false -> confirm(generation, false)
                else -> failed.value = true
            }
        } catch (error: CancellationException) { throw error } catch (_: Exception) {
            failed.value = true
        }
    }
    // Failure is reported only when there is neither a known value nor a cached one to show.
    return SubmissionState(known ?: fallback, failed.value && known == null && fallback == null)
}

@Composable
internal fun PortalVerification(vm: AppViewModel, page: Int, profile: UserProfile?, select: (CreatorStudioSection) -> Unit) {
    val verification = portalResource(vm, "/api/developer-verification", page)
    val data = verification.data
    // With data present, identity is true only for APPROVED or VERIFIED. While loading or after an
    // error, the profile's flag is used and may be null. Otherwise identity is false.
    val identity = data?.let { text(it, "status") in setOf("APPROVED", "VERIFIED") } ?: if (verification.loading || verification.error != null) profile?.identityVerified else false
    // hasSubmittedWork wins when present. The creatorVerified fallback counts only when identity
    // is true; otherwise the value is null and the lookup goes to the network.
    val knownSubmission = profile?.hasSubmittedWork ?: (data?.get("creatorVerified")?.boolValue ?: profile?.creatorVerified)?.takeIf { identity == true }
    val credentialRefresh = remember { mutableIntStateOf(0) }
    // The refresh key is page plus the retry counter, so a change to either relaunches the lookup.
    val submission = rememberSubmission(vm, profile?.id, knownSubmission, page + credentialRefresh.intValue)
    // The count stays null until both parts are known, then counts the true values. Example:
    // identity true and submission false gives 1.
    val verified = if (identity == null || submission.value == null) null else listOfNotNull(identity, submission.value).count { it }
    // Saved across recreation and reset for each profile id.
    val certificate = rememberSaveable(profile?.id) { mutableStateOf(false) }
    PortalPage("创作者认证", itemSpacing = 12) {
        item {
            Text("我的认证 · 共 ${verified ?: 0}/2 项认证", modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp), fontWeight = FontWeight.SemiBold, color = Color(0xFF232936))
        }
        item {
            DataLoadView(verification, Icons.Rounded.TaskAlt, "暂无认证信息") {
                // If data is absent, JsonValue.Null is passed in its place.
                with(PortalVerificationIdentityItem(identity, verification, data ?: JsonValue.Null, certificate)) { Content() }
            }
        }
        item { WorkCertificateItem(submission, select, identity, credentialRefresh) }
    }
}

/** The work certificate's action for the account's work record. */
@Composable
internal fun WorkCertificateBody(work: SubmissionState, select: (CreatorStudioSection) -> Unit, approved: Boolean?, retry: MutableIntState) =
    PortalVerificationWorkContent(work, select, approved, retry).Content()

@Composable
internal fun CredentialField(label: String, value: String) {
    // The label takes all spare width, which pushes the value to the end of the row.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Color(0xFF665F54), fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(value, color = Color(0xFF282720), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun CredentialAction(label: String, arrow: ImageVector, containerColor: Color, contentColor: Color, onClick: () -> Unit) {
    // The end padding is smaller than the start padding because the trailing icon follows the
    // label.
    TextButton(onClick, shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.textButtonColors(containerColor = containerColor, contentColor = contentColor), contentPadding = PaddingValues(start = 12.dp, top = 5.dp, end = 7.dp, bottom = 5.dp)) {
        Text(label, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Icon(arrow, null, Modifier.size(18.dp))
    }
}

@Composable
internal fun CredentialCard(
    title: String,
    active: Boolean?,
    activeColor: Color,
    gold: DrawableResource,
    silver: DrawableResource,
    statusIcon: ImageVector,
    hint: String,
    details: @Composable () -> Unit = {},
    action: @Composable () -> Unit,
) {
    // Both null and false draw the inactive grey header.
    val top = if (active == true) activeColor else Color(0xFFF4F5F6)
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(20.dp), Color.White, border = BorderStroke(1.dp, Color(0xFFDDE2DF))) {
        Column {
            Column(Modifier.fillMaxWidth().background(Brush.verticalGradient(listOf(top, Color.White))).padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 0.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(title, Modifier.weight(1f), color = Color(0xFF202B28), fontSize = 21.sp, fontWeight = FontWeight.Bold)
                    Surface(shape = RoundedCornerShape(50), color = Color(if (active == true) 0xFF147447 else 0xFFE6E9E7)) {
                        Box(Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
                            // The text colour follows the displayed string, so a label that is
                            // fading out keeps its own colour.
                            AnimatedContent(if (active == true) "认证通过" else "暂未通过", transitionSpec = { fadeIn(tween(260)) togetherWith fadeOut(tween(180)) }, label = "creator-verification-card-status") { text ->
                                Text(text, color = if (text == "认证通过") Color.White else Color(0xFF37443F), fontSize = 12.sp)
                            }
                        }
                    }
                }
                // Fades the artwork out towards all four edges.
                Image(painterResource(if (active == true) gold else silver), null, Modifier.align(Alignment.CenterHorizontally).widthIn(max = 270.dp).fillMaxWidth().aspectRatio(1.7954545f).graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }.drawWithContent {
                    // The offscreen layer makes DstIn mask only the image's pixels, not the card
                    // drawn behind it.
                    drawContent()
                    // The image is opaque from 13% to 87% of its width. At the 270dp cap, that is
                    // a fade of about 35dp on each side.
                    drawRect(Brush.horizontalGradient(0f to Color.Transparent, .13f to Color.Black, .87f to Color.Black, 1f to Color.Transparent), blendMode = BlendMode.DstIn)
                    // The fade covers the top 10% and the bottom 7% of the image's height.
                    drawRect(Brush.verticalGradient(0f to Color.Transparent, .10f to Color.Black, .93f to Color.Black, 1f to Color.Transparent), blendMode = BlendMode.DstIn)
                })
            }
            HorizontalDivider(color = Color(0xFFE7E8E4), modifier = Modifier.padding(horizontal = 16.dp))
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 5.dp).heightIn(min = 46.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(statusIcon, null, Modifier.size(20.dp), tint = Color(0xFF62706B))
                Text(hint, Modifier.weight(1f), color = Color(0xFF37443F), fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp)
                // The action sits at the end of the hint row, after the hint text has taken its
                // weighted width.
                action()
            }
            // Details draw last, below the hint row, and draw nothing by default.
            details()
        }
    }
}
