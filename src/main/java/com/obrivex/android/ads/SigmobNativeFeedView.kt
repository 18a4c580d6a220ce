/*
 * Builds a white vertical native-ad card from a feed ad. The card holds a header row (source
 * label, optional logo, close button), the title and description, and then one of two media
 * blocks: the ad's own video view or a row of image slots, picked by imageMode. After that come
 * any compliance details with http(s)-only links, and a call-to-action button. Title, description
 * and media become click views and the button a creative view, and all are registered with the ad.
 * onShown fires from the SDK's show callback, and onDismiss fires only from the close button.
 * create throws when required video, images or compliance data are missing.
 */
package com.obrivex.android.ads

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.bytedance.sdk.openadsdk.TTNativeAd

object SigmobNativeFeedView {
    fun create(
        host: Activity,
        ad: TTFeedAd,
        widthDp: Float,
        maxMediaHeightDp: Float? = null,
        onShown: () -> Unit,
        onDismiss: () -> Unit,
    ): View {
        // Every size is given in dp and converted by px. For example, a density of 2.75 turns the
        // 12dp padding into 33px.
        val density = host.resources.displayMetrics.density
        val root = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            setPadding(px(density, 12f), px(density, 8f), px(density, 12f), px(density, 8f))
            layoutParams = ViewGroup.LayoutParams(
                px(density, widthDp),
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }
        root.addView(LinearLayout(host).apply {
            gravity = Gravity.CENTER_VERTICAL
            // The source label takes weight 1, so it fills the spare width and pushes the logo and
            // close button to the row's right end.
            addView(text(host, density, "广告 · ${ad.source ?: ""}", 12f), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            ad.adLogo?.let { logo ->
                addView(ImageView(host).apply {
                    setImageBitmap(logo)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                }, LinearLayout.LayoutParams(px(density, 38f), px(density, 24f)))
            }
            addView(Button(host).apply {
                text = "×"
                contentDescription = "关闭广告"
                setOnClickListener { onDismiss() }
            }, LinearLayout.LayoutParams(px(density, 48f), px(density, 48f)))
        })
        val titleView = text(host, density, ad.title, 16f)
        val descriptionView = text(host, density, ad.description)
        root.addView(titleView)
        root.addView(descriptionView)
        val imageViews = mutableListOf<View>()
        val clickViews = mutableListOf<View>(titleView, descriptionView)
        // Subtracting 24 matches the root's 12dp left and right padding, and the floor of 1 keeps
        // later sizes positive. For example, widthDp 360 gives 336.
        val mediaWidth = (widthDp - 24f).coerceAtLeast(1f)
        if (ad.imageMode == 5 || ad.imageMode == 15) {
            // checkNotNull throws IllegalStateException when the ad has no video view. Detaching
            // the view from any earlier parent is required because addView rejects a view that
            // already has a parent.
            val video = checkNotNull(ad.adView) { "Sigmob native video view unavailable" }
            (video.parent as? ViewGroup)?.removeView(video)
            // With a media width of 336, mode 15 gives a portrait height of 336*16/9 ≈ 597.3, and
            // mode 5 gives 189.
            val naturalHeight = if (ad.imageMode == 15) mediaWidth * 16f / 9f else mediaWidth * 9f / 16f
            val height = maxMediaHeightDp?.let { kotlin.math.min(naturalHeight, it) } ?: naturalHeight
            // A capped height scales the width by the same ratio to keep the shape. For example,
            // 597.3 capped to 300 gives a width of 336*300/597.3 ≈ 168.8.
            root.addView(video, LinearLayout.LayoutParams(
                px(density, mediaWidth * height / naturalHeight),
                px(density, height),
            ).apply { gravity = Gravity.CENTER_HORIZONTAL })
            clickViews += video
        } else {
            // A null imageList counts as empty, and a list that is too short makes require throw
            // IllegalArgumentException.
            val imageCount = if (ad.imageMode == 4) 3 else 1
            require((ad.imageList ?: emptyList()).size >= imageCount) { "Sigmob native images unavailable" }
            val row = LinearLayout(host)
            // In mode 4 each of the three slots shares the width, so 336/3 = 112 wide gives a
            // height of 63. Mode 16 uses the full width in portrait.
            val naturalHeight = if (ad.imageMode == 16) mediaWidth * 16f / 9f
            else mediaWidth / imageCount * 9f / 16f
            val height = maxMediaHeightDp?.let { kotlin.math.min(naturalHeight, it) } ?: naturalHeight
            repeat(imageCount) {
                row.addView(ImageView(host).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    contentDescription = "广告图片"
                }, LinearLayout.LayoutParams(0, px(density, height), 1f))
                // The ImageView just added is always the row's last child.
                val image = row.getChildAt(row.childCount - 1)
                imageViews += image
                clickViews += image
            }
            root.addView(row)
        }
        val compliance = ad.complianceInfo
        // When interactionType is 4, every listed field must be non-blank, plus either a
        // permission URL or a non-empty permission map, or create throws. Any other type passes
        // whatever the compliance data holds.
        require(ad.interactionType != 4 || (
            compliance != null &&
            !compliance.appName.isNullOrBlank() &&
            !compliance.developerName.isNullOrBlank() &&
            !compliance.appVersion.isNullOrBlank() &&
            !compliance.privacyUrl.isNullOrBlank() &&
            (
                !compliance.permissionUrl.isNullOrBlank() ||
                    !compliance.permissionsMap.isNullOrEmpty()
                )
            )) { "Native download compliance information unavailable" }
        // Compliance text is shown whenever the object exists, whatever the interaction type. Null
        // fields print as empty, and link silently skips absent or non-http(s) URLs.
        if (compliance != null) {
            root.addView(text(host, density, "${compliance.appName ?: ""} · ${compliance.appVersion ?: ""}\n开发者：${compliance.developerName ?: ""}", 12f))
            root.link(host, density, "隐私政策", compliance.privacyUrl)
            // A non-empty permission map is shown in a dialog in place of the permission URL. The
            // map is read again at click time, each entry on its own line.
            if (!compliance.permissionsMap.isNullOrEmpty()) {
                val permissionView = text(host, density, "查看应用权限", 12f).apply {
                    setTextColor(Color.BLUE)
                    setOnClickListener {
                        AlertDialog.Builder(host).setTitle("应用权限")
                            .setMessage(compliance.permissionsMap!!.entries.joinToString("\n") { (key, value) -> "$key：$value" })
                            .setPositiveButton("关闭", null).show()
                    }
                }
                root.addView(permissionView)
            } else {
                root.link(host, density, "应用权限", compliance.permissionUrl)
            }
            root.link(host, density, "功能介绍", compliance.functionDescUrl)
            if (!compliance.regNumber.isNullOrBlank()) {
                root.addView(text(host, density, "备案号：${compliance.regNumber}", 12f))
            }
            root.link(host, density, "备案信息", compliance.regUrl)
        }
        val callToAction = Button(host).apply {
            // A null or blank buttonText falls back to a label chosen by interactionType.
            text = ad.buttonText?.takeIf(String::isNotBlank)
                ?: if (ad.interactionType == 4) "立即下载" else "查看详情"
        }
        root.addView(callToAction)
        // Only onAdShow is forwarded. Both click callbacks do nothing, so clicks reach the caller
        // only through the SDK's own handling.
        ad.registerViewForInteraction(
            root,
            imageViews,
            clickViews,
            listOf(callToAction),
            null,
            object : TTNativeAd.AdInteractionListener {
                override fun onAdClicked(view: View, ad: TTNativeAd) = Unit

                override fun onAdCreativeClick(view: View, ad: TTNativeAd) = Unit

                override fun onAdShow(ad: TTNativeAd) = onShown()
            },
        )
        return root
    }

    private fun text(host: Activity, density: Float, content: String?, size: Float = 14f) =
        TextView(host).apply {
            // Null content shows as empty text. The size is in sp, because the textSize setter
            // uses scaled pixels.
            text = content ?: ""
            textSize = size
            setTextColor(Color.rgb(36, 39, 44))
            setPadding(px(density, 4f), px(density, 4f), px(density, 4f), px(density, 4f))
        }

    // Adds a clickable link only for http(s) URLs with a host.
    private fun LinearLayout.link(host: Activity, density: Float, content: String?, url: String?) {
        if (url.isNullOrBlank()) return
        val uri = Uri.parse(url)
        if (uri.scheme !in listOf("https", "http") || uri.host.isNullOrBlank()) return
        addView(text(host, density, content, 12f).apply {
            setTextColor(Color.BLUE)
            setOnClickListener {
                // runCatching drops the exception thrown when no activity can open the URI, such
                // as ActivityNotFoundException.
                runCatching { host.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
            }
        })
    }

    /**
     * toInt truncates rather than rounds, so 38dp at density 2.625 (99.75) becomes 99px.
     */
    private fun px(density: Float, dp: Float) = (dp * density).toInt()
}
