/*
 * Checks a vote-status JSON object and turns it into a WorkVoteState. Any bad choice makes error()
 * throw an IllegalStateException.
 */
@file:JvmName("WorkVoteKt")

package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

// choice 必须出现，且只能是 null、GOLD 或 DIRT；缺少 canVote 时按可投票处理。
fun parseWorkVote(value: JsonValue): WorkVoteState {
  // A missing key fails here, while an explicit JSON null passes the type check below.
  if (value.get("choice") == null) error("投票状态回执不完整")
  if (value.get("choice") !is JsonValue.Str && value.get("choice") !is JsonValue.Null) {
    error("投票状态回执不完整")
  }
  val choice = value.get("choice")?.stringValue
  if (choice != null && choice != "GOLD" && choice != "DIRT") {
    error("投票状态回执不完整")
  }
  return WorkVoteState(
    goldCount = value.workMetricCount("goldCount"),
    dirtCount = value.workMetricCount("dirtCount"),
    choice = choice,
    canVote = value.get("canVote")?.boolValue ?: true,
  )
}
