/*
 * Describes one purchasable SKU. Every field after recommended has a default, so callers may leave
 * out the membership, billing, purchase-limit, currency and resource-quantity values.
 */
package com.obrivex.android.platform

data class SkuItem(
    val id: Long,
    val skuId: String,
    val skuName: String,
    val price: String,
    val tokenAmount: Int,
    val badgeLabel: String,
    val featureIntro: String,
    val recommended: Boolean,
    val memberDays: Int = 0,
    val grantType: String = "STANDARD",
    val billingPeriod: String = "",
    val sortOrder: Int = 100,
    val purchaseLimitPerUser: Int = 0,
    val currency: String = "",
    val cpuMillis: Int = 0,
    val memoryMb: Int = 0,
    val storageGb: Int = 0,
    val egressGb: Int = 0,
)
