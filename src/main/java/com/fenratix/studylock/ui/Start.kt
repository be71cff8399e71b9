/*
 * Runs the pre-session flow: an optional walk through the study duas, one per page, then a summary
 * with a start button, and it can also start a scheduled session on its own. StartScreen keeps the
 * page index, the chosen subject and a once-only start flag in remembered state, showing DuaPage
 * while the index is below the dua count and Summary after. Summary gets the current subject's
 * allow lines from the caller and reports subject picks back into that state. The countdown and
 * auto-start read `now` as passed in, so they only move when the caller recomposes with a newer
 * time.
 */
package com.fenratix.studylock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenratix.lockkit.Aurora
import com.fenratix.lockkit.Glyph
import com.fenratix.lockkit.GlyphIcon
import com.fenratix.lockkit.Hairline
import com.fenratix.lockkit.IconBadge
import com.fenratix.lockkit.Kicker
import com.fenratix.lockkit.Lk
import com.fenratix.lockkit.PillButton
import com.fenratix.lockkit.displayStyle
import com.fenratix.lockkit.glass
import com.fenratix.studylock.core.Content
import com.fenratix.studylock.core.Day
import com.fenratix.studylock.core.Dua
import com.fenratix.studylock.core.Fmt
import java.time.Duration
import java.time.LocalDateTime

@Composable
fun StartScreen(
    minutes: Double,
    subjects: List<Pair<String?, String>>,
    initialSubject: String?,
    describe: (String?) -> Pair<String, String>,  // subject → (apps line, web line) shown in the summary
    waterMinutes: Double,
    showDuas: Boolean,                               // walk through the study duas first
    autoStartAt: LocalDateTime?,                     // non-null → a scheduled block will start by itself
    now: LocalDateTime,
    guardianSet: Boolean,
    onStart: (String?) -> Unit,                      // subject the session starts with
    onCancel: () -> Unit,
    initialStep: Int? = null,                        // open straight on this dua index, or past the last one for the summary
) {
    // Pages 0 until duas.size are dua pages; step == duas.size is the summary.
    val duas = Content.studyDuas
    // Without duas and without initialStep, step starts at duas.size, so the screen opens on the
    // summary.
    var step by remember { mutableIntStateOf(initialStep ?: if (showDuas) 0 else duas.size) }
    var subject by remember { mutableStateOf(initialSubject) }
    var started by remember { mutableStateOf(false) }
    // Uses >= rather than ==, so an initialStep beyond the last page still counts as the summary.
    val done = step >= duas.size

    // a scheduled block starts by itself the moment it's due — no taps needed.
    // `started` keeps a tap and the timer from both firing.
    fun begin() {
        // Sets the flag before calling onStart, so a later tap or timer call in the same screen
        // does nothing and onStart runs at most once.
        if (started) return; started = true; onStart(subject)
    }
    if (autoStartAt != null) {
        val due = now >= autoStartAt
        // The effect is keyed on `due`, so it restarts when a newer `now` flips due from false to
        // true, and it fires at once if the block is already due on first composition. The inner
        // check repeats the comparison inside the coroutine.
        LaunchedEffect(due) { if (now >= autoStartAt) begin() }
    }

    Box(Modifier.fillMaxSize()) {
        Aurora()
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
            // countdown until the block starts by itself
            if (autoStartAt != null) {
                // Rounds the remaining milliseconds up to whole seconds and clamps at zero. For
                // example, 61,200 ms gives (61200 + 999) / 1000 = 62 s, shown as 1:02, and a time
                // already past shows 0:00.
                val secs = maxOf(0L, (Duration.between(now, autoStartAt).toMillis() + 999) / 1000)
                val mins = secs / 60; val rem = secs % 60
                Row(
                    Modifier.padding(top = 14.dp).align(Alignment.CenterHorizontally)
                        .glass(16.dp, 0.12f).padding(horizontal = 14.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    GlyphIcon(Glyph.Alarm, size = 14.dp)
                    Spacer(Modifier.width(6.dp))
                    Text("Scheduled · starts by itself in $mins:${rem.toString().padStart(2, '0')}", fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState())
                    .padding(horizontal = 22.dp, vertical = 18.dp),
            ) {
                // describe is called with the current subject on every composition, so the apps
                // and web lines follow each pick in the subject row.
                if (done) Summary(minutes, subjects, subject, { subject = it }, describe(subject), waterMinutes, now, guardianSet)
                else DuaPage(duas[step], step + 1, duas.size)
            }
            // The start button exists only on the summary page and goes through begin, so a tap
            // and the scheduled start share the same guard.
            if (done) PillButton(if (showDuas) "Bismillah, Start Studying" else "Start Studying", ::begin,
                Modifier.fillMaxWidth().padding(horizontal = 18.dp).padding(top = 8.dp), height = 52.dp)
            // page dots + navigation
            Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (showDuas) Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // The range is inclusive, so there are duas.size + 1 dots: one per dua plus
                    // one for the summary. The dot at index step is drawn wider and brighter.
                    for (i in 0..duas.size) Box(
                        Modifier.height(7.dp).width(if (i == step) 18.dp else 7.dp).clip(CircleShape)
                            .background(Color.White.copy(alpha = if (i == step) 0.95f else 0.25f))
                    )
                }
                Spacer(Modifier.weight(1f))
                PillButton("Cancel", onCancel, primary = false, height = 44.dp)
                // Back is offered only in the dua flow. From the summary (step == duas.size) it
                // returns to the last dua.
                if (step > 0 && showDuas) PillButton("Back", { step -= 1 }, primary = false, height = 44.dp)
                // Next and Ameen both just advance step. On the last dua the button reads Ameen,
                // and stepping past it reaches the summary, which hides this button.
                if (!done) PillButton(if (step == duas.size - 1) "Ameen" else "Next", { step += 1 }, height = 44.dp)
            }
        }
    }
}

@Composable
private fun DuaPage(dua: Dua, number: Int, count: Int) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(10.dp))
        Kicker("Dua $number of $count · before you study")
        Spacer(Modifier.height(20.dp))
        Column(
            Modifier.fillMaxWidth().glass(26.dp).padding(horizontal = 20.dp, vertical = 26.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Arabic text over 40 characters drops from 40 sp to 28 sp, with a matching line
            // height, so long duas fit the card.
            val long = dua.arabic.length > 40
            Text(dua.arabic, fontSize = if (long) 28.sp else 40.sp, textAlign = TextAlign.Center,
                lineHeight = if (long) 50.sp else 64.sp)
            Spacer(Modifier.height(18.dp))
            Text(dua.transliteration, color = Lk.muted, fontSize = 15.sp, fontStyle = FontStyle.Italic,
                textAlign = TextAlign.Center, lineHeight = 21.sp)
            Spacer(Modifier.height(14.dp))
            Text(dua.meaning, fontSize = 16.5.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center,
                lineHeight = 23.sp)
        }
        Spacer(Modifier.height(16.dp))
        Text(dua.source, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(4.dp))
        Text(dua.note, color = Lk.faint, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}

/** The session summary: how long and until when, a subject picker when there is more than one
 *  subject, and what stays allowed while locked in. */
@Composable
private fun Summary(
    minutes: Double,
    subjects: List<Pair<String?, String>>,
    subject: String?,
    onSubject: (String?) -> Unit,
    allows: Pair<String, String>,
    waterMinutes: Double,
    now: LocalDateTime,
    guardianSet: Boolean,
) {
    // A duration counts as whole hours when it is at least 60 and its integer part divides by 60.
    // For example, 120 shows "2 hours", 60 shows "1 hour", and 90 or 45 show "90 min" or "45 min".
    val whole = minutes >= 60 && minutes.toInt() % 60 == 0
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(10.dp))
        Kicker("Ready when you are")
        Row(verticalAlignment = Alignment.Bottom) {
            Text(if (whole) "${minutes.toInt() / 60}" else "${minutes.toInt()}", style = displayStyle(76f))
            Spacer(Modifier.width(6.dp))
            Text(
                if (whole) (if (minutes == 60.0) "hour" else "hours") else "min",
                modifier = Modifier.padding(bottom = 12.dp), color = Lk.soft,
                style = displayStyle(24f, FontWeight.SemiBold),
            )
        }
        // The end time is now plus the minutes converted to seconds and truncated. For example,
        // 25.5 minutes adds 1,530 seconds.
        val until = now.plusSeconds((minutes * 60).toLong())
        Text("until ${Day.time(until)}", color = Lk.muted, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        // The picker only appears with two or more subjects. A subject id may be null, and the
        // matching pill is highlighted by plain equality with the current subject.
        if (subjects.size > 1) {
            Spacer(Modifier.height(16.dp))
            Row(Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                subjects.forEach { (id, name) ->
                    PillButton(name, { onSubject(id) }, primary = subject == id, height = 34.dp)
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        Column(Modifier.fillMaxWidth().glass(22.dp).padding(vertical = 4.dp)) {
            // An empty apps line is replaced with "No apps". The web line is shown exactly as
            // describe returned it.
            SummaryRow(Glyph.Apps, if (allows.first.isEmpty()) "No apps" else allows.first)
            Hairline(Modifier.padding(start = 56.dp))
            SummaryRow(Glyph.Globe, allows.second)
            Hairline(Modifier.padding(start = 56.dp))
            SummaryRow(Glyph.Chat, "Other apps show a “Locked in” screen. Do Not Disturb is on.")
            // The water row and its divider appear only for a positive interval, so 0 hides them.
            if (waterMinutes > 0) {
                Hairline(Modifier.padding(start = 56.dp))
                SummaryRow(Glyph.Drop, "Water break every ${Fmt.minutes(waterMinutes)}.")
            }
        }
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            GlyphIcon(Glyph.Lock, size = 14.dp, color = Lk.soft)
            Spacer(Modifier.width(6.dp))
            // Which message appears depends only on guardianSet.
            Text(
                if (guardianSet) "Only your guardian's code can end it early." else "There's no way to stop early.",
                color = Lk.soft, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

@Composable
private fun SummaryRow(glyph: Glyph, text: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        IconBadge(glyph)
        Spacer(Modifier.width(14.dp))
        // The weight lets the text take the width left after the badge and spacer, and it wraps to
        // at most two lines.
        Text(text, Modifier.weight(1f), fontSize = 14.sp, lineHeight = 19.sp, maxLines = 2)
    }
}
