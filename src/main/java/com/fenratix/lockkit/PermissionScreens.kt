/*
 * Renders the permission onboarding screens: a full-page step for one permission and a compact
 * checklist of several, both picking icons through permGlyph. Grant state and actions come from
 * the caller as a Boolean or lambdas, and taps are only reported back, so no grant state is kept
 * here. After a tap, the screens change only when the caller passes new grant values and
 * recomposes them.
 */
package com.fenratix.lockkit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The "Allow access" page. Shows exactly: what it needs, why the lock needs it,
// and the allowed/optional status.

const val RestrictedSettingHint =
    "If Android says this setting is restricted, that's because the app wasn't installed from a store. Open App info, tap \u22ee (top right), choose \u201cAllow restricted settings\u201d, then come back and try again."

/**
 * The when lists every Perm case with no else branch, so adding a Perm value stops compiling until
 * it is given a glyph here.
 */
fun permGlyph(perm: Perm): Glyph = when (perm) {
    Perm.Notifications -> Glyph.Bell
    Perm.Overlay -> Glyph.Layers
    Perm.Accessibility -> Glyph.Person
    Perm.ExactAlarms -> Glyph.Alarm
    Perm.QuietMode -> Glyph.Moon
    Perm.Battery -> Glyph.Battery
    Perm.Location -> Glyph.Pin
    Perm.Calendar -> Glyph.Calendar
}

@Composable
fun PermissionPage(
    item: PermItem,
    granted: Boolean,
    step: Int,
    total: Int,
    onAllow: () -> Unit,
    onNext: () -> Unit,
    onAppInfo: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxSize().padding(horizontal = 24.dp)) {
        // Weight(1f) gives this column all height left over by the button row, so long "why" text
        // scrolls while the buttons stay pinned at the bottom.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
        ) {
            Spacer(Modifier.height(36.dp))
            Kicker("Step $step of $total")
            Spacer(Modifier.height(22.dp))
            // The badge turns the good colour once granted and uses the theme accent until then.
            IconBadge(
                permGlyph(item.perm),
                if (granted) Lk.good else LocalThemeColors.current.accent,
                size = 64.dp,
            )
            Spacer(Modifier.height(22.dp))
            Text(item.title, style = displayStyle(30f))
            Spacer(Modifier.height(12.dp))
            Text(item.why, color = Lk.soft, fontSize = 16.sp, lineHeight = 23.sp)

            // Accessibility can be blocked as a restricted setting; offer a way to App info.
            if (item.perm == Perm.Accessibility && onAppInfo != null) {
                // This card appears only when both conditions hold; for other permissions, or
                // without an App info callback, the page goes straight to the status line.
                Spacer(Modifier.height(16.dp))
                GlassCard {
                    Footnote(RestrictedSettingHint, color = Lk.soft)
                    Spacer(Modifier.height(10.dp))
                    SmallPill("Open App Info", onAppInfo)
                }
            }
            Spacer(Modifier.height(18.dp))
            // Three labels: granted gives "Allowed"; ungranted and required gives "Not allowed
            // yet"; ungranted and optional adds the "Optional" prefix.
            StatusDot(
                ok = granted,
                text = if (granted) "Allowed"
                else if (item.required) "Not allowed yet" else "Optional — not allowed yet",
            )
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Before a grant, the weighted spacer pushes Skip left and Allow right; after it, only
            // Next shows, right-aligned. Skip and Next both call onNext, so the caller advances
            // the same way whether or not the grant happened.
            if (!granted) {
                PillButton("Skip for Now", onClick = onNext, primary = false)
                Spacer(Modifier.weight(1f))
                PillButton("Allow", onClick = onAllow)
            } else {
                Spacer(Modifier.weight(1f))
                PillButton("Next", onClick = onNext)
            }
        }
    }
}

@Composable
fun PermissionList(
    items: List<PermItem>,
    granted: (Perm) -> Boolean,
    onRequest: (Perm) -> Unit,
) {
    // The i > 0 check draws a hairline only between rows, never above the first.
    items.forEachIndexed { i, item ->
        if (i > 0) Hairline()
        // Grant status is read once per row during composition; a later grant shows only after
        // this list recomposes.
        val ok = granted(item.perm)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconBadge(
                permGlyph(item.perm),
                if (ok) Lk.good else Lk.warning,
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(item.title, fontSize = 15.sp)
                Text(
                    text = if (ok) "Allowed"
                    else if (item.required) "Off: tap Allow" else "Optional, off",
                    color = if (ok) Lk.muted else Lk.warning.copy(alpha = 0.9f),
                    fontSize = 12.5.sp,
                )
            }
            // Remember keyed on onRequest and item reuses the same click lambda across
            // recompositions until either key changes; granted rows show a check in a 32dp box
            // instead.
            if (!ok) SmallPill("Allow", onClick = remember(onRequest, item) { { onRequest(item.perm) } })
            else Box(Modifier.size(32.dp), contentAlignment = Alignment.Center) {
                GlyphIcon(Glyph.Check, size = 18.dp, color = Lk.good)
            }
        }
    }
}

/**
 * Fixed 15sp semibold text, white unless another colour is passed.
 */
@Composable
fun Lead(text: String, modifier: Modifier = Modifier, color: Color = Color.White) {
    Text(
        text,
        modifier = modifier,
        color = color,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
