/*
 * Two-argument factory that turns an issue's pair of strings into a CreatorIssueAction. It
 * forwards both strings to recoveryAction after all the captured screen state.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

import com.obrivex.android.core.JsonValue

/**
 * Holds twenty values captured from the hosting screen. Six of them are MutableState holders that
 * the produced action may write.
 */
internal class RecoveryActionFunction(
    private val result: PortalResource,
    private val refresh: () -> Unit,
    private val work: JsonValue?,
    private val fresh: Boolean,
    private val canCreate: Boolean,
    private val deployments: List<JsonValue>,
    private val mutable: Boolean,
    private val canStart: Boolean,
    private val id: String,
    private val logsDelegate: MutableState<String?>,
    private val manageWork: (String) -> Unit,
    private val row: JsonValue?,
    private val creatorWeb: (String) -> Unit,
    private val focusedIdDelegate: MutableState<String?>,
    private val filterDelegate: MutableState<String>,
    private val selectedDelegate: MutableState<String>,
    private val creatingDelegate: MutableState<Boolean>,
    private val name: String,
    private val path: String,
    private val mutationDelegate: MutableState<PortalMutation?>,
) : (String, String) -> CreatorIssueAction {
    override fun invoke(first: String, second: String): CreatorIssueAction {
        // Arguments are positional and must keep recoveryAction's parameter order. Adjacent ones
        // share types (fresh and canCreate are Boolean; name, path, first and second are String),
        // so a swap would still compile but would pass the wrong values.
        return recoveryAction(
            result,
            refresh,
            work,
            fresh,
            canCreate,
            deployments,
            mutable,
            canStart,
            id,
            logsDelegate,
            manageWork,
            row,
            creatorWeb,
            focusedIdDelegate,
            filterDelegate,
            selectedDelegate,
            creatingDelegate,
            name,
            path,
            mutationDelegate,
            first,
            second,
        )
    }
}
