/*
 * One competition award; appId defaults to the app's id, or empty without an app.
 */
package com.obrivex.android.platform

data class CompetitionAward(
    val grade: String,
    val position: Int,
    val app: AppListing?,
    val appId: String = app?.id.orEmpty(),
    val prizeName: String = "",
    val reward: String = ""
) {
    val label: String
        get() = prizeName.ifBlank {
            // A blank prizeName falls back to a grade-based place label; unknown grades show
            // as-is.
            when (grade) {
                "FIRST" -> "第一名"
                "SECOND" -> "第二名"
                "THIRD" -> "第三名"
                "PARTICIPATION" -> "参与奖"
                else -> grade
            }
        }
}
