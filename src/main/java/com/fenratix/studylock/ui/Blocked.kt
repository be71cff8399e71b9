/*
 * Shows a full-screen notice that a named app or site is blocked, with an optional end time and
 * two buttons. The caller passes the blocked name, the end time and an optional course, and owns
 * both click callbacks. The screen keeps no state and only reads its parameters, so it redraws
 * whenever they change. A centered card sits over an Aurora background, and the first button's
 * label depends on whether a course is set.
 */
package com.fenratix.studylock.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenratix.lockkit.Aurora
import com.fenratix.lockkit.Glyph
import com.fenratix.lockkit.GlyphIcon
import com.fenratix.lockkit.Kicker
import com.fenratix.lockkit.Lk
import com.fenratix.lockkit.PillButton
import com.fenratix.lockkit.displayStyle
import com.fenratix.lockkit.glass
import com.fenratix.studylock.core.Day
import java.time.LocalDateTime

/**
 * The only side effects are the caller's onBack and onSession lambdas, which the two buttons
 * invoke.
 */
@Composable
fun BlockedScreen(
    blocked: String,
    end: LocalDateTime?,
    course: String?,
    onBack: () -> Unit,
    onSession: () -> Unit,
) {
    // Aurora is drawn first so that the Column after it is layered on top within the same Box.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Aurora()
        // Safe-drawing insets keep the card clear of system bars and cutouts before the extra
        // 22.dp margin is added. Center places the card vertically in the middle of the screen.
        Column(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(22.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Column(
                Modifier.fillMaxWidth().glass(30.dp)
                    .padding(horizontal = 26.dp, vertical = 36.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Kicker("StudyLock")
                Spacer(Modifier.height(14.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    GlyphIcon(Glyph.Lock, size = 34.dp)
                    Spacer(Modifier.width(10.dp))
                    Text(
                        "Locked in",
                        style = displayStyle(42f),
                    )
                }
                Spacer(Modifier.height(14.dp))
                Text(
                    buildAnnotatedString {
                        withStyle(
                            SpanStyle(color = Color.White, fontWeight = FontWeight.SemiBold)
                        ) { append(blocked) }
                        // Only the name is bold white, and the rest of the sentence takes the
                        // muted color. With blocked "Chess" and end null this reads "Chess is
                        // blocked."; with an end time it appends "until" and Day.time's text for
                        // that time.
                        append(
                            if (end != null) " is blocked until ${Day.time(end)}."
                            else " is blocked."
                        )
                    },
                    color = Lk.muted,
                    fontSize = 17.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 25.sp,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "Only your study sites and apps are open right now.",
                    color = Lk.muted,
                    fontSize = 17.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 25.sp,
                )
                Spacer(Modifier.height(28.dp))
                // A null or empty course gives "Back to the session", and any other course gives
                // "Back to studying". Either way the click goes to onBack.
                PillButton(
                    if (!course.isNullOrEmpty()) "Back to studying" else "Back to the session",
                    onBack,
                    Modifier.fillMaxWidth(), height = 50.dp,
                )
                Spacer(Modifier.height(10.dp))
                // primary = false and the shorter 46.dp height mark this as the secondary action
                // below the main button.
                PillButton(
                    "Session", onSession, Modifier.fillMaxWidth(),
                    primary = false, height = 46.dp,
                )
            }
        }
    }
}
