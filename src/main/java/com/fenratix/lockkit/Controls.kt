/*
 * Compose building blocks for a settings screen. A Section puts a heading above a GlassCard, and
 * rows inside the card use SettingRow to put a label on the left and a control on the right.
 * ToggleRow, StepperRow and ChoiceRow are such rows, holding a switch, a stepper or a dropdown.
 * The controls do not hold their value: each shows what the caller passes and reports edits
 * through onChange or onSelect, so the caller must pass the new value back for it to appear.
 * ChoiceButton keeps only whether its menu is open.
 */
package com.fenratix.lockkit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import kotlin.math.roundToLong

/** A titled section wrapping its content in a glass card, with an optional footnote. */
@Composable
fun Section(title: String, footer: String? = null,
            modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes first, so it applies outside the full width and the 20dp top gap
    // that separates stacked sections.
    Column(modifier.fillMaxWidth().padding(top = 20.dp)) {
        // An empty title skips the heading, so its 8dp bottom gap is not left above the card.
        if (title.isNotEmpty()) Text(title,
            modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
            style = displayStyle(16f))
        // Content runs in the card's ColumnScope, so children stack vertically inside the card's
        // padding.
        GlassCard(content = content)
        // Only a null footer drops the note; an empty string still lays out a padded Text.
        if (footer != null)
            Footnote(footer, Modifier.padding(start = 4.dp, end = 4.dp, top = 8.dp))
    }
}

/** Full-width glass card laying out its content in a padded column. */
@Composable
fun GlassCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // glass() comes before padding, so it spans the padded area while content sits 16dp in from
    // the sides and 12dp from top and bottom.
    Column(modifier.fillMaxWidth().glass().padding(horizontal = 16.dp, vertical = 12.dp), content = content)
}

@Composable
fun Footnote(text: String, modifier: Modifier = Modifier, color: Color = Lk.muted) {
    // A line height of 17.5sp is 1.4 times the 12.5sp font.
    Text(text, modifier = modifier, color = color, fontSize = 12.5.sp, lineHeight = 17.5.sp)
}

@Composable
fun Hairline(modifier: Modifier = Modifier) {
    // Padding comes before height and background, so the box is 17dp tall (8 + 1 + 8) but only the
    // middle 1dp is filled.
    Box(modifier.fillMaxWidth().padding(vertical = 8.dp).height(1.dp).background(Lk.hairline))
}

/** A labeled settings row: label (+sublabel) on the left, control on the right. */
@Composable
fun SettingRow(label: String, modifier: Modifier = Modifier, sublabel: String? = null,
               control: @Composable RowScope.() -> Unit) {
    Row(modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the label column whatever width the control leaves, so long labels wrap
        // instead of pushing the control off the row.
        Column(Modifier.weight(1f).padding(end = 12.dp)) {
            Text(label, fontSize = 15.sp, lineHeight = 19.sp)
            if (sublabel != null) Text(sublabel, color = Lk.muted, fontSize = 12.5.sp, lineHeight = 16.sp)
        }
        // The control is placed last, at its own width, against the right edge.
        control()
    }
}

/** A Switch tinted with the theme accent colour. */
@Composable
fun LkSwitch(checked: Boolean, onChange: (Boolean) -> Unit, enabled: Boolean = true) {
    // The accent is read from the composition local, so the checked track follows whatever theme
    // colours are provided above this call.
    val t = LocalThemeColors.current
    // Borders are transparent in both states, so on and off differ only by track colour and thumb
    // opacity.
    Switch(checked, onChange, enabled = enabled, colors = SwitchDefaults.colors(
        checkedThumbColor = Color.White, checkedTrackColor = t.accent,  checkedBorderColor = Color.Transparent,
        uncheckedThumbColor = Color.White.copy(.85f), uncheckedTrackColor = Color.White.copy(.14f),
        uncheckedBorderColor = Color.Transparent))
}

/**
 * The switch shows checked until the caller passes the new value back after onChange.
 */
@Composable
fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit,
              sublabel: String? = null, enabled: Boolean = true) =
    SettingRow(label, sublabel = sublabel) { LkSwitch(checked, onChange, enabled) }

/** Circular icon button, dimmed when disabled. */
@Composable
fun RoundButton(glyph: Glyph, onClick: () -> Unit, enabled: Boolean = true, size: Dp = 32.dp) {
    // clip comes before background and clickable, so both the fill and the touch area are
    // circular; when disabled the fill drops to 5% white and clicks are ignored.
    Box(Modifier.size(size).clip(CircleShape)
        .background(Color.White.copy(if (enabled) .12f else .05f))
        .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center) {
        // The glyph is 45% of the button, so the default 32dp button draws a 14.4dp icon.
        GlyphIcon(glyph, size = 0.45f * size, color = Color.White.copy(if (enabled) 1f else .35f))
    }
}

// Rounds to the nearest multiple of step, then clamps into the range.
private fun ClosedFloatingPointRange<Double>.snap(v: Double, step: Double): Double =
    ((v / step).roundToLong() * step).coerceIn(this)

/** Stepper labeled row — numeric value with − / ＋ bumping by `step`. */
@Composable
fun StepperRow(label: String, value: Double, range: ClosedFloatingPointRange<Double>, step: Double,
               format: (Double) -> String, onChange: (Double) -> Unit, enabled: Boolean = true) {
    SettingRow(label) {
        // The next value is snapped to the step grid and clamped, e.g. range 0.0..10.0, step 0.5,
        // value 3.2 gives 2.7, 2.7 / 0.5 = 5.4, rounded to 5, so 2.5. The button is disabled once
        // value reaches range.start.
        RoundButton(Glyph.Minus, onClick = { onChange(range.snap(value - step, step)) },
            enabled = enabled && value > range.start)
        // A minimum width of 78dp keeps the buttons from moving as the formatted text changes
        // length.
        Text(format(value), modifier = Modifier.widthIn(min = 78.dp).padding(horizontal = 6.dp),
            fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, maxLines = 1)
        // At the top the clamp applies: value 9.8 plus 0.5 is 10.3, 10.3 / 0.5 = 20.6, rounded to
        // 21, so 10.5, clamped to 10.0.
        RoundButton(Glyph.Plus, onClick = { onChange(range.snap(value + step, step)) },
            enabled = enabled && value < range.endInclusive)
    }
}

/** Rounded text field with a placeholder shown while the value is empty. */
@Composable
fun LkField(value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier,
            placeholder: String = "", keyboard: KeyboardOptions = KeyboardOptions.Default,
            onDone: (() -> Unit)? = null, monospace: Boolean = false, singleLine: Boolean = true,
            minLines: Int = 1, enabled: Boolean = true, fontSize: Float = 15f) {
    // One shape is shared by the clip and the border, so the outline matches the rounded fill.
    val shape = RoundedCornerShape(12.dp)
    // Done, Go and Search all call onDone, and when onDone is null those handlers call nothing.
    BasicTextField(value, onChange, modifier = modifier, enabled = enabled, singleLine = singleLine,
        minLines = minLines, keyboardOptions = keyboard,
        keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }, onGo = { onDone?.invoke() },
            onSearch = { onDone?.invoke() }),
        textStyle = TextStyle(color = Color.White.copy(alpha = if (enabled) 1f else .5f),
            fontSize = fontSize.sp,
            fontFamily = if (monospace) FontFamily.Monospace else FontFamily.Default,
            lineHeight = (fontSize * 1.35f).sp),
        cursorBrush = SolidColor(Color.White),
        decorationBox = { inner ->
            Box(Modifier.clip(shape).background(Lk.field)
                .border(1.dp, Color.White.copy(alpha = .1f), shape)
                .padding(horizontal = 12.dp, vertical = 11.dp), contentAlignment = Alignment.TopStart) {
                // The placeholder and the text share the TopStart corner, so the cursor sits where
                // the placeholder starts and the placeholder goes away with the first character.
                if (value.isEmpty()) Text(placeholder, color = Lk.faint, fontSize = fontSize.sp, maxLines = 1)
                // BasicTextField requires the decoration box to call inner exactly once; it is
                // called after the placeholder, so the text is drawn over it.
                inner()
            }
        })
}

/**
 * Compact choice button that opens a dropdown menu.
 * The selected label is kept to one line and truncated with an ellipsis.
 */
@Composable
fun <T> ChoiceButton(options: List<Pair<String, T>>, selected: T, onSelect: (T) -> Unit,
                     modifier: Modifier = Modifier, enabled: Boolean = true,
                     fill: Boolean = false) {
    // Remembered across recompositions: a click sets it true, and dismissing or choosing an option
    // sets it false.
    var open by remember { mutableStateOf(false) }
    // The label comes from the first option whose value equals selected; with no match it is
    // empty, and with duplicate values the first name wins.
    val label = options.firstOrNull { it.second == selected }?.first.orEmpty()
    val shape = RoundedCornerShape(12.dp)
    // The Box anchors the DropdownMenu to the button's position.
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // With fill the row spans the width; without it the row wraps its content inside whatever
        // bound the caller's modifier sets.
        Row(
            Modifier.then(if (fill) Modifier.fillMaxWidth() else Modifier)
                .clip(shape).background(Lk.field)
                .border(1.dp, Color.White.copy(alpha = .1f), shape)
                .clickable(enabled = enabled) { open = true }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight uses fill = fill, so a full-width button pushes the chevron to the right
            // edge, while a wrapped one lets the text shrink and end in an ellipsis when width is
            // tight.
            Text(label, modifier = Modifier.weight(1f, fill = fill), fontSize = 14.5.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.width(8.dp))
            GlyphIcon(Glyph.Chevron, size = 12.dp, color = Lk.muted) // muted chevron glyph
        }
        // Expanded follows open, so tapping outside the menu closes it through onDismissRequest.
        DropdownMenu(expanded = open, onDismissRequest = { open = false },
            modifier = Modifier.background(Lk.menu)) {
            // Items appear in list order; each click closes the menu before calling onSelect.
            options.forEach { (name, value) ->
                DropdownMenuItem(text = { Text(name, color = Color.White, fontSize = 14.5.sp) },
                    onClick = { open = false; onSelect(value) })
            }
        }
    }
}

@Composable
fun <T> ChoiceRow(label: String, options: List<Pair<String, T>>, selected: T,
                  onSelect: (T) -> Unit, enabled: Boolean = true) {
    SettingRow(label) {
        // Capping width at 210dp makes long choice labels end in an ellipsis instead of squeezing
        // the setting label.
        ChoiceButton(options, selected, onSelect, Modifier.widthIn(max = 210.dp), enabled)
    }
}

/** Horizontal row of pills spaced 8dp apart. */
@Composable
fun PillRow(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // Items are spaced 8dp apart and centred vertically.
    Row(modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically) { content() }
}

/**
 * A PillButton fixed at 34dp tall; a null color is passed through unchanged.
 */
@Composable
fun SmallPill(text: String, onClick: () -> Unit, primary: Boolean = false,
              enabled: Boolean = true, color: Color? = null) =
    PillButton(text, onClick, height = 34.dp, primary = primary, enabled = enabled, color = color)

@Composable
fun StatusDot(ok: Boolean, text: String, modifier: Modifier = Modifier) {
    // An 8dp dot uses the good colour when ok and the warning colour otherwise, followed by the
    // text 8dp to the right.
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).clip(CircleShape)
            .background(if (ok) Lk.good else Lk.warning))
        Spacer(Modifier.width(8.dp))
        Text(text, color = Lk.soft, fontSize = 13.sp)
    }
}
