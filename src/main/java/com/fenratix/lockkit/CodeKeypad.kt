package com.fenratix.lockkit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A six-digit number pad: the digits typed so far (or [error] in their place), the keys 0–9,
 * backspace and Cancel.
 */
@Composable
fun CodeKeypad(error: String, code: String, onDigit: (Char) -> Unit, onBack: () -> Unit, onCancel: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.height(34.dp), contentAlignment = Alignment.Center) {
            if (error.isNotEmpty()) Text(error, color = Lk.danger, fontSize = 14.sp)
            // Typed digits show as dots, the rest of the six as dashes.
            else Text("●".repeat(code.length) + "–".repeat((6 - code.length).coerceAtLeast(0)),
                fontSize = 22.sp, fontFamily = FontFamily.Monospace, letterSpacing = 6.sp)
        }
        Spacer(Modifier.height(12.dp))
        for (row in listOf("123", "456", "789")) {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) { row.forEach { Key(it.toString()) { onDigit(it) } } }
            Spacer(Modifier.height(12.dp))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.size(64.dp))
            Key("0") { onDigit('0') }
            Box(Modifier.size(64.dp).clip(CircleShape).clickable(onClick = onBack), contentAlignment = Alignment.Center) {
                GlyphIcon(Glyph.Backspace, size = 26.dp)
            }
        }
        Spacer(Modifier.height(14.dp))
        SmallPill("Cancel", onCancel)
    }
}

@Composable
private fun Key(label: String, onClick: () -> Unit) {
    Box(Modifier.size(64.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.12f)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center) {
        Text(label, style = displayStyle(26f, FontWeight.SemiBold))
    }
}
