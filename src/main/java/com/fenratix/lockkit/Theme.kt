/*
 * Provides a dark Compose theme and the shared styled pieces drawn under it. LockTheme puts a
 * ThemeColors set into LocalThemeColors and builds a dark Material scheme around it. The other
 * components read that local for their default accent and glow colours, and fall back to
 * ThemeColors.prayer when no LockTheme is above them. Aurora and FloatingCard paint a base fill
 * and then layer soft radial glows through DrawScope.glow. Modifier.glass, Kicker, PillButton and
 * IconBadge add translucent, uppercase, pill and circular styling.
 */
package com.fenratix.lockkit

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times

// MARK: - Theme

val ThemeBase = Color(0xFF07080C)

/**
 * Sizes of 28 and up get tighter tracking. For example, 32 gives -0.8sp letter spacing and a
 * 36.8sp line height, while 16 gives -0.08sp spacing and an 18.4sp line height.
 */
fun displayStyle(size: Float, weight: FontWeight = FontWeight.Bold): TextStyle {
    val tracking = if (size >= 28f) -0.025f else -0.005f
    return TextStyle(
        color = Color.White,
        fontSize = size.sp,
        fontWeight = weight,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = (size * tracking).sp,
        lineHeight = (size * 1.15f).sp,
    )
}

/**
 * Because this local is static, providing a different ThemeColors recomposes the whole subtree
 * under it instead of tracking the readers one by one.
 */
val LocalThemeColors = staticCompositionLocalOf { ThemeColors.prayer }

@Composable
fun LockTheme(colors: ThemeColors, content: @Composable () -> Unit) {
    // Only secondary and tertiary come from the supplied colours; every other slot is fixed, so
    // the accent shows only where components read secondary, tertiary or LocalThemeColors.
    val scheme = darkColorScheme(
        primary = Color.White,
        onPrimary = Color.Black,
        secondary = colors.accent,
        tertiary = colors.glowB,
        background = ThemeBase,
        onBackground = Color.White,
        surface = Lk.menu,
        onSurface = Color.White,
        surfaceVariant = Color(0xFF1E2129),
        onSurfaceVariant = Lk.soft,
        surfaceContainer = Lk.menu,
        surfaceContainerHigh = Color(0xFF1E2129),
    )
    CompositionLocalProvider(LocalThemeColors provides colors) {
        // The content colour and text style are provided inside MaterialTheme, so they take
        // precedence over the text style MaterialTheme provides from its typography.
        MaterialTheme(colorScheme = scheme) {
            CompositionLocalProvider(
                LocalContentColor provides Color.White,
                LocalTextStyle provides TextStyle(color = Color.White, fontSize = 15.sp, lineHeight = 20.sp),
            ) {
                content()
            }
        }
    }
}

// MARK: - Aurora background

fun DrawScope.glow(color: Color, opacity: Float, center: Offset, radius: Float) {
    // A zero or negative radius draws nothing, which avoids building a gradient with no extent.
    if (radius <= 0f) return
    // Clamping keeps a high caller intensity from going past full alpha; for example, Aurora at
    // intensity 2 passes 1.4 here, which becomes 1.
    val a = opacity.coerceIn(0f, 1f)
    // Alpha falls from full at the centre to 40% at half the radius and to zero at the edge, so
    // the circle has no visible rim.
    drawCircle(
        brush = Brush.radialGradient(
            colorStops = arrayOf(
                0f to color.copy(alpha = a),
                0.5f to color.copy(alpha = a * 0.4f),
                1f to color.copy(alpha = 0f),
            ),
            center = center,
            radius = radius,
        ),
        radius = radius,
        center = center,
    )
}

@Composable
fun Aurora(modifier: Modifier = Modifier, intensity: Float = 1f, colors: ThemeColors = LocalThemeColors.current) {
    // The lambda is rebuilt only when the colours or intensity change, and it reads the canvas
    // size at draw time, so a resize needs no new lambda.
    val draw: DrawScope.() -> Unit = remember(colors, intensity) {
        {
            drawRect(ThemeBase)
            val w = size.width; val h = size.height
            // On tall screens the height term wins. For a 400 by 900 canvas, base is max(400, 558)
            // = 558, so the first glow's radius is about 363.
            val base = maxOf(w, h * 0.62f)
            glow(colors.glowA, intensity * 0.70f, Offset(w * 0.10f, h * 0.05f), base * 0.65f)
            glow(colors.glowB, intensity * 0.55f, Offset(w * 0.95f, h * 0.30f), base * 0.55f)
            // This glow's centre sits below the bottom edge, so only its upper part shows.
            glow(colors.glowC, intensity * 0.40f, Offset(w * 0.50f, h * 1.05f), base * 0.50f)
        }
    }
    Canvas(modifier.fillMaxSize(), draw)
}

// MARK: - Glass surface

fun Modifier.glass(radius: Dp = 22.dp, fill: Float = 0.07f, border: Float = 0.10f): Modifier {
    // Clipping first keeps the content inside the rounded shape, and the border is drawn over the
    // fill.
    val shape = RoundedCornerShape(radius)
    return this
        .clip(shape)
        .background(Color.White.copy(alpha = fill), shape)
        .border(1.dp, Color.White.copy(alpha = border), shape)
}

// MARK: - Micro components

@Composable
fun Kicker(text: String, modifier: Modifier = Modifier, color: Color = Color.White.copy(alpha = 0.55f)) {
    Text(
        text = text.uppercase(),
        modifier = modifier,
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.6.sp,
    )
}

@Composable
fun PillButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = true,
    height: Dp = 48.dp,
    enabled: Boolean = true,
    color: Color? = null,
) {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // The primary fill stays white when pressed; its press feedback comes from the 0.85 alpha in
    // the graphics layer instead.
    val bg = when {
        primary -> Color.White
        pressed -> Color.White.copy(alpha = 0.20f)
        else -> Color.White.copy(alpha = 0.12f)
    }
    // A disabled button's 0.4 alpha takes precedence over the pressed alpha, but the 0.98 scale
    // still follows the pressed state.
    val press: GraphicsLayerScope.() -> Unit = remember(pressed, enabled, primary) {
        {
            val s = if (pressed) 0.98f else 1f
            scaleX = s; scaleY = s
            alpha = if (!enabled) 0.4f else if (pressed && primary) 0.85f else 1f
        }
    }
    // The graphics layer comes before the clip so the scale and alpha act on the whole pill. The
    // padding comes after clickable, so the padded area is also touchable. At the default height
    // of 48 the button gets 22dp padding and 15sp text; at 36 it gets 16dp and 13.5sp.
    Box(
        modifier = modifier
            .height(height)
            .graphicsLayer(press)
            .clip(CircleShape)
            .background(bg)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = if (height > 40.dp) 22.dp else 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A supplied colour wins; otherwise primary buttons get black text on their white fill.
        Text(
            text,
            color = color ?: (if (primary) Color.Black else Color.White),
            fontSize = if (height > 40.dp) 15.sp else 13.5.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

@Composable
fun IconBadge(glyph: Glyph, tint: Color = LocalThemeColors.current.accent, size: Dp = 30.dp) {
    Box(
        modifier = Modifier.size(size).clip(CircleShape).background(tint.copy(alpha = 0.85f)),
        contentAlignment = Alignment.Center,
    ) {
        // At the default 30dp badge, the glyph is 15.6dp.
        GlyphIcon(glyph, size = 0.52f * size)
    }
}

// MARK: - Floating card

@Composable
fun FloatingCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = LocalThemeColors.current
    val shape = RoundedCornerShape(24.dp)
    // The glow radii are fixed dp values converted to pixels at draw time, so the glows do not
    // grow with the card.
    val draw: DrawScope.() -> Unit = remember(colors) {
        {
            // At 0.97 alpha, a little of whatever lies behind the card shows through.
            drawRect(ThemeBase.copy(alpha = 0.97f))
            glow(colors.glowA, 0.55f, Offset(size.width * 0.12f, size.height * 0.05f), 190.dp.toPx())
            glow(colors.glowB, 0.40f, Offset(size.width * 0.95f, size.height * 0.95f), 160.dp.toPx())
        }
    }
    Column(
        modifier = modifier
            .clip(shape)
            .drawBehind(draw)
            .border(1.dp, Color.White.copy(alpha = 0.12f), shape)
            .padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}
