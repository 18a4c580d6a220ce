package com.obrivex.android.platform

class FeedbackImage(
    val bytes: ByteArray,
    val mime: String,
) {
    init {
        // Only non-empty PNG or JPEG images up to 5,242,880 bytes (5 MiB).
        require(mime in setOf("image/png", "image/jpeg") && bytes.isNotEmpty() && bytes.size <= 5_242_880) {
            "请选择 PNG、JPG 图片，每张不超过 5MB"
        }
    }

    /** Tells apart two picks of the same picture (the contact page removes one by it). */
    val id: String = java.util.UUID.randomUUID().toString()
}
