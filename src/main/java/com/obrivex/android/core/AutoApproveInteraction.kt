/*
 * Answers every interaction request with an approval carrying the first option's id and label;
 * with no options both are null but the request is still approved.
 */
package com.obrivex.android.core

/** Minimal auto-approval strategy: approves with the first option. */
class AutoApproveInteraction : InteractionRequesting {
    override suspend fun request(request: InteractionRequest): InteractionResolution {
        val firstId = request.options.firstOrNull()?.id
        val firstLabel = request.options.firstOrNull()?.label
        return InteractionResolution(
            approved = true,
            choiceId = firstId,
            label = firstLabel,
        )
    }
}
