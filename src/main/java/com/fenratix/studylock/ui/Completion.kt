package com.fenratix.studylock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenratix.lockkit.Aurora
import com.fenratix.lockkit.Glyph
import com.fenratix.lockkit.GlyphIcon
import com.fenratix.lockkit.Hairline
import com.fenratix.lockkit.Kicker
import com.fenratix.lockkit.Lk
import com.fenratix.lockkit.PillButton
import com.fenratix.lockkit.ThemeBase
import com.fenratix.lockkit.displayStyle
import com.fenratix.studylock.core.Fmt
import com.fenratix.studylock.core.SessionSummary
import java.time.format.DateTimeFormatter
import java.util.Locale

/** "Sat, 12 Dec 2026" whatever the device locale. */
private val cardDate = DateTimeFormatter.ofPattern("EEE, d MMM yyyy", Locale.ENGLISH)

/**
 * Shown after a session: the card ([content], normally a [ShareCard]) with Share, Save and Done.
 */
@Composable
fun CompletionScreen(
    data: SessionSummary,
    onShare: () -> Unit,
    onSave: () -> Unit,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    ScrollingPage(Alignment.CenterHorizontally) {
        Spacer(Modifier.height(12.dp))
        Text(if (data.endedEarly) "Session over" else "Well done", style = displayStyle(30f))
        Spacer(Modifier.height(18.dp))
        content()
        Spacer(Modifier.height(22.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            PillButton("Share", onShare, Modifier.weight(1f), primary = false)
            PillButton("Save", onSave, Modifier.weight(1f), primary = false)
        }
        Spacer(Modifier.height(10.dp))
        PillButton("Done", onDismiss, Modifier.fillMaxWidth(), height = 52.dp)
    }
}

/**
 * The card that is shared or saved as a PNG. It paints its own opaque aurora, so the image looks
 * the same away from the screen behind it.
 */
@Composable
fun ShareCard(data: SessionSummary, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().clip(RoundedCornerShape(28.dp)).background(ThemeBase)) {
        Aurora(Modifier.matchParentSize())
        Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 26.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                GlyphIcon(Glyph.Lock, size = 14.dp)
                Spacer(Modifier.width(8.dp))
                Kicker("StudyLock", Modifier.weight(1f))
                Text(data.date.format(cardDate), color = Lk.muted, fontSize = 13.sp)
            }
            Spacer(Modifier.height(22.dp))
            Text(Fmt.minutes(data.minutes), style = displayStyle(58f))
            Text("studied · ${data.subject}", color = Lk.soft, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            if (data.endedEarly) {
                Spacer(Modifier.height(6.dp))
                Text("Ended early", color = Lk.warning, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
            Hairline(Modifier.padding(vertical = 10.dp))
            CardStat(Glyph.Drop, if (data.glasses == 1) "1 glass of water" else "${data.glasses} glasses of water")
            CardStat(Glyph.Flame, if (data.streak == 1) "1 day streak" else "${data.streak} day streak")
            CardStat(Glyph.Clock, "${Fmt.minutes(data.today)} today")
        }
    }
}

@Composable
private fun CardStat(glyph: Glyph, text: String) {
    Row(Modifier.padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
        GlyphIcon(glyph, size = 16.dp, color = Lk.soft)
        Spacer(Modifier.width(10.dp))
        Text(text, fontSize = 15.sp)
    }
}
