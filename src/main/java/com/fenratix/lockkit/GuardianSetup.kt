package com.fenratix.lockkit

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ─── Guardian ────────────────────────────────────────────────────────────────
// Optional TOTP guardian. Once set, only their code can end the block early.

/**
 * Optional TOTP guardian for a Settings screen. Shows a QR code for a new
 * secret and saves it once a matching code from the guardian's app is entered.
 *
 * @param noun Word for what the guardian can end early, used in the texts.
 * @param footer Module-specific explanation line.
 * @param enabled Whether the "Remove" and "Set Up a Guardian…" buttons are enabled.
 * @param preview A secret whose QR code is shown from the start, or null.
 */
@Composable
fun GuardianSection(
    noun: String,
    footer: String,
    enabled: Boolean = true,
    preview: ByteArray? = null,
) {
    // Starts from preview, so a non-null preview opens straight on the QR step without pressing
    // Set Up.
    var secretBytes by remember { mutableStateOf(preview) } // non-null while the QR is showing
    // Read once per composition entry; later changes come only from Remove and Confirm in this
    // section.
    var guardianSet by remember { mutableStateOf(Guardian.isSet()) }
    var codeText by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") } // status line shown under the section

    Section(title = "Emergency exit", footer = footer) {
        if (guardianSet) {
            SettingRow("A guardian can end a $noun early with their code") {
                SmallPill("Remove", onClick = {
                    Guardian.remove()
                    guardianSet = false
                    status = "Guardian removed."
                }, enabled = enabled)
            }
        } else {
            // Copied to a local so the smart cast to non-null holds inside the lambdas below.
            val secret = secretBytes
            if (secret != null) {
                // Show the QR code, then confirm with the first code.
                val qr = remember(secret) { qrBitmap(Guardian.otpauthUrl(secret)).asImageBitmap() }
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Image(
                        bitmap = qr, contentDescription = "QR code for the guardian's authenticator app",
                        modifier = Modifier.size(196.dp).clip(RoundedCornerShape(14.dp)).background(Color.White).padding(8.dp),
                        filterQuality = FilterQuality.None,
                    )
                }
                Spacer(Modifier.height(12.dp))
                Text(
                    "Ask your guardian to scan this with an authenticator app: Google Authenticator, Microsoft Authenticator, 1Password or Apple Passwords.",
                    fontSize = 14.sp, lineHeight = 19.sp,
                )
                Spacer(Modifier.height(8.dp))
                // The key is split into groups of 4 for manual entry; SelectionContainer lets it
                // be copied when scanning isn't possible.
                SelectionContainer {
                    Text(
                        Guardian.base32(secret).chunked(4).joinToString(" "),
                        color = Lk.muted, fontSize = 12.sp, fontFamily = FontFamily.Monospace,
                    )
                }
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    LkField(
                        value = codeText, onChange = { codeText = it.filter(Char::isDigit).take(6) },
                        modifier = Modifier.weight(1f), placeholder = "Code from their app",
                        keyboard = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    )
                    // Enabled only at exactly 6 digits, so matches() is never called with a
                    // partial code.
                    SmallPill("Confirm", onClick = {
                        // The secret is saved only once a code from it matches.
                        if (Guardian.matches(secret, codeText)) {
                            // Saving happens before the state resets so a failed save still leaves
                            // the QR and secret on screen for another try.
                            Guardian.save(secret)
                            // Clearing the secret hides the QR and the key text; guardianSet then
                            // switches the section to the Remove row.
                            secretBytes = null
                            guardianSet = true
                            codeText = ""
                            status = "Guardian is set. Only their code can end a $noun early."
                        } else {
                            // On a mismatch the secret and the typed code are kept, so the
                            // guardian can retry with the next code without rescanning.
                            status = "That code doesn't match. Check their app shows ${AppFiles.name} and try the current code."
                        }
                    }, primary = true, enabled = codeText.length == 6)
                }
                Spacer(Modifier.height(4.dp))
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Spacer(Modifier.weight(1f))
                    // Cancel discards the unsaved secret; nothing was stored, so no guardian is
                    // set.
                    SmallPill("Cancel", onClick = { secretBytes = null; codeText = ""; status = "" })
                }
            } else {
                SettingRow("No guardian") {
                    // Each press makes a fresh secret, so an earlier cancelled QR can never be
                    // confirmed.
                    SmallPill("Set Up a Guardian…", onClick = {
                        secretBytes = Guardian.newSecret()
                        status = ""
                    }, enabled = enabled)
                }
            }
        }
        // Status persists across the branch switches above and is cleared by Cancel and Set Up.
        if (status.isNotEmpty()) {
            Spacer(Modifier.width(1.dp).height(6.dp))
            Footnote(status)
        }
    }
}
