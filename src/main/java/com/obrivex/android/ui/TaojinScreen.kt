package com.obrivex.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Heading uses this at full strength, detail at 0.76 alpha.
 */
private val TaojinInk = Color(0xFF315570)

// Tap handling: clears the dismissed flag first, ignores taps while busy,
// runs the animation when there is something left to show, otherwise finishes.
private fun onTaojinScreenTap(
    onFinished: () -> Unit,
    dismissed: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    hasRules: MutableState<Boolean>,
    animating: MutableState<Boolean>,
    progress: State<Float>,
    fadeAnim: Animatable<Float, *>,
    scaleAnim: Animatable<Float, *>,
    visible: MutableState<Boolean>,
    scope: CoroutineScope,
    job: MutableState<Job?>,
    step: MutableIntState
) {
    // A tap that arrives while the dismissed flag is set is used only to clear it. It neither
    // animates nor finishes, so the next tap does the real work.
    if (readDismissed(dismissed)) {
        writeDismissed(dismissed, false)
    } else if (!readBusy(busy)) {
        // Taps while busy are dropped, not queued. The animation runs if rules remain or one is
        // already running, and onFinished runs only when neither holds.
        if (readHasRules(hasRules) || readAnimating(animating)) {
            runAnimation(
                scope,
                job,
                step,
                animating,
                taojinScreenAnimationBlock(
                    progress = progress,
                    fadeAnim = fadeAnim,
                    scaleAnim = scaleAnim,
                    visible = visible,
                    busy = busy,
                    hasRules = hasRules
                )
            )
        } else {
            onFinished()
        }
    }
}

@Composable
private fun TaojinRulesDialog(onDismiss: () -> Unit) {
    // onDismissRequest also fires on back press or a tap outside the dialog, not only from the
    // body.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(28.dp), color = Color.White) {
            TaojinRulesDialogBody(onDismiss)
        }
    }
}

@Composable
private fun TaojinRuleRow(title: String, heading: String, detail: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(
            text = title,
            modifier = Modifier.width(34.dp),
            color = Color(0xFFC36B17),
            fontSize = 22.sp,
            fontWeight = FontWeight.Black,
        )
        // weight(1f) gives this column the width left after the fixed 34dp title and 14dp gap, so
        // long detail text wraps instead of widening the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(heading, color = TaojinInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(
                text = detail,
                modifier = Modifier.padding(top = 6.dp),
                color = TaojinInk.copy(alpha = 0.76f),
                fontSize = 15.sp,
                lineHeight = 23.sp,
            )
        }
    }
}
