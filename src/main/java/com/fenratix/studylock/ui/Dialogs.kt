/*
 * Themed Compose dialogs built around one aurora-backed card: DialogCard lays out a title,
 * optional text, an extra slot and a right-aligned button row, and LkDialog wraps it in a Dialog
 * that calls onDismiss on a dismiss request. ConfirmDialog and ChoiceDialog fill those slots with
 * PillButtons whose handlers call onDismiss before the caller's action. The emergency-exit card
 * keeps its own code and error text in remembered state, collects digits from CodeKeypad, and
 * passes each six-character code to onCode, which either closes the card or sets an error message.
 */
package com.fenratix.studylock.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.fenratix.lockkit.Aurora
import com.fenratix.lockkit.CodeKeypad
import com.fenratix.lockkit.Guardian
import com.fenratix.lockkit.Lk
import com.fenratix.lockkit.PillButton
import com.fenratix.lockkit.displayStyle

// Themed dialogs for LockKit: an aurora card shown inside a Dialog.

/** Base card shell: aurora background + clipped, padded column + button row. */
@Composable
fun DialogCard(
    title: String,
    text: String,
    buttons: @Composable () -> Unit,
    extra: @Composable () -> Unit = {},
) {
    Box(
        Modifier.fillMaxWidth().wrapContentHeight()
            .clip(RoundedCornerShape(26.dp)),
    ) {
        // matchParentSize gives the Aurora the Box size set by the Column, so it sits behind the
        // content, and the Box clip rounds both layers.
        Aurora(Modifier.matchParentSize(), intensity = 0.55f)
        Column(Modifier.fillMaxWidth().padding(24.dp)) {
            Text(title, style = displayStyle(22f))
            // An empty text skips both the text and its 10dp spacer, so a title-only card gains no
            // gap.
            if (text.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Text(text, color = Lk.soft, fontSize = 15.sp, lineHeight = 21.sp)
            }
            // The extra slot sits between the text and the buttons; ChoiceDialog puts its choice
            // list here.
            extra()
            Spacer(Modifier.height(22.dp))
            // spacedBy with Alignment.End packs the buttons against the right edge, 10dp apart in
            // call order, so the last emitted button is rightmost.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                buttons()
            }
        }
    }
}

/** Generic card dialog: [title] + [text] (shown when not empty) + optional [extra] + button row. */
@Composable
fun LkDialog(
    title: String,
    text: String,
    onDismiss: () -> Unit,
    buttons: @Composable () -> Unit,
    extra: @Composable () -> Unit = {},
) {
    Dialog(onDismissRequest = onDismiss) {
        DialogCard(title, text, buttons, extra)
    }
}

/** Cancel / confirm card. [onConfirm] runs after the dialog closes. */
@Composable
fun ConfirmDialog(
    title: String,
    text: String,
    yes: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    no: String = "Cancel",
) {
    LkDialog(
        title, text, onDismiss,
        {
            PillButton(no, onDismiss, primary = false)
            // onDismiss runs before onConfirm, so the dialog is asked to close before the
            // confirmed action starts; this button sits to the right of the cancel button.
            PillButton(yes, { onDismiss(); onConfirm() })
        },
    )
}

/** A list of choices plus Cancel. When one is chosen the dialog dismisses,
 *  then [onPick] runs. */
@Composable
fun <T> ChoiceDialog(
    title: String,
    text: String,
    choices: List<Pair<String, T>>, // label to value, in order
    onPick: (T) -> Unit,
    onDismiss: () -> Unit,
) {
    LkDialog(
        title, text, onDismiss,
        { PillButton("Cancel", onDismiss, primary = false) },
        extra = {
            Spacer(Modifier.height(16.dp))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Buttons follow the list order from top to bottom; duplicate labels give
                // duplicate buttons, and an empty list leaves only Cancel.
                for ((label, value) in choices) {
                    PillButton(
                        label,
                        { onDismiss(); onPick(value) },
                        Modifier.fillMaxWidth(),
                        primary = false,
                        height = 44.dp,
                    )
                }
            }
        },
    )
}

/**
 * Emergency-exit dialog: a number pad to enter the guardian's 6-digit code.
 * [onCode] verifies and returns a [Guardian.Check]; [onDismiss] closes the dialog.
 */
@Composable
fun EmergencyExitDialog(
    onCode: (String) -> Guardian.Check,
    onDismiss: () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        EmergencyExitCard(onCode, onDismiss)
    }
}

/** Card content of [EmergencyExitDialog]; a full code is checked once 6 digits are entered. */
@Composable
fun EmergencyExitCard(
    onCode: (String) -> Guardian.Check,
    onDismiss: () -> Unit,
) {
    // Both values are remembered per composition of this card, so they survive recomposition but
    // start empty again once the dialog leaves composition and is shown anew.
    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }

    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(26.dp))) {
        Aurora(Modifier.matchParentSize(), intensity = 0.55f)
        Column(
            Modifier.fillMaxWidth().padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Emergency Exit", style = displayStyle(22f))
            Spacer(Modifier.height(8.dp))
            Text(
                "Ask your guardian for the 6-digit code their authenticator app shows. " +
                    "Only the minutes you've studied are counted.",
                color = Lk.soft, fontSize = 14.sp, lineHeight = 20.sp,
            )
            Spacer(Modifier.height(18.dp))
            CodeKeypad(
                error = error,
                code = code,
                onDigit = { d ->
                    error = ""
                    code += d
                    if (code.length >= 6) {
                        // The first six characters are taken and code is cleared before onCode
                        // runs, so the keypad is empty whatever the result; typing 1 through 6
                        // calls onCode("123456").
                        val c = code.take(6)
                        code = ""
                        // Only Ok closes the card; Wrong and TooManyTries set an error and keep it
                        // open, and that error is cleared by the next digit typed.
                        when (onCode(c)) {
                            Guardian.Check.Ok -> onDismiss()
                            Guardian.Check.Wrong -> error = "That code didn't work"
                            Guardian.Check.TooManyTries -> error = "Too many tries. Try again in 5 minutes"
                        }
                    }
                },
                onBack = { code = code.dropLast(1) },
                onCancel = onDismiss,
            )
        }
    }
}
