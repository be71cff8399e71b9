/*
 * Draws a fixed set of monochrome icons by mapping each Glyph case to lines, arcs, ovals, rounded
 * rectangles and paths whose coordinates are fractions of the canvas's shorter side. GlyphIcon
 * sizes a Canvas and hands its DrawScope to drawGlyph, which derives one scale value s and a
 * stroke width from it, then dispatches on the glyph. The private Path builders below take s and
 * emit absolute coordinates, so every shape is authored in a unit square and scaled only at draw
 * time. Offsets start at the top-left corner, so on a non-square canvas the glyph occupies the
 * top-left s-by-s square.
 */
package com.fenratix.lockkit

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * A monochrome vector glyph drawn on a Canvas. Stroke weight and corner radii
 * scale off the measured icon size.
 */
@Composable
fun GlyphIcon(
    glyph: Glyph,
    modifier: Modifier = Modifier,
    size: Dp = 16.dp,
    color: Color = Color.White,
) {
    // The canvas is requested as a size-by-size square, so min and max dimensions normally match.
    Canvas(modifier = modifier.size(size)) {
        drawGlyph(glyph, color)
    }
}

/**
 * As a DrawScope extension this can be called from any draw block, not only GlyphIcon; all
 * geometry below is a unit-square fraction multiplied by s.
 */
fun DrawScope.drawGlyph(glyph: Glyph, color: Color) {
    val s = size.minDimension
    // Stroke width is 10% of the short side, e.g. a 32px canvas gives s = 32 and sw = 3.2px, so
    // line weight stays proportional at every icon size.
    val sw = s * 0.10f
    // Round caps and joins soften the ends and corners of stroked paths such as the check and
    // chevron; the same Stroke is reused by stroked arcs, circles and rects.
    val stroke = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)

    // drawLine takes its own cap argument, so the round cap is repeated here to match the path
    // strokes.
    fun line(x1: Float, y1: Float, x2: Float, y2: Float) {
        drawLine(color, Offset(x1 * s, y1 * s), Offset(x2 * s, y2 * s), strokeWidth = sw, cap = StrokeCap.Round)
    }

    // p strokes a built path, f fills it
    fun p(build: Path.(Float) -> Unit) = drawPath(Path().apply { build(s) }, color, style = stroke)
    // Without a style argument drawPath fills; both helpers pass s into the builder as the
    // lambda's it.
    fun f(build: Path.(Float) -> Unit) = drawPath(Path().apply { build(s) }, color)

    when (glyph) {
        Glyph.Bell -> {
            p { bellPath(it) }
            // Clapper line sits below the bell body, whose open bottom edge is at y 0.70.
            line(0.42f, 0.84f, 0.58f, 0.84f)
        }
        Glyph.Pin -> {
            p { pinPath(it) }
            // Dot radius 0.08s centred at (0.50, 0.40), the same centre as the pin head's curves.
            drawCircle(color, radius = s * 0.08f, center = Offset(s * 0.50f, s * 0.40f))
        }
        Glyph.Shield -> p { shieldPath(it) }
        Glyph.Drop -> f { dropPath(it) }
        Glyph.Book -> {
            p { bookPath(it) }
            // Spine runs from the pages' top meeting point (0.26) down near their bottom meeting
            // point (0.86).
            line(0.50f, 0.26f, 0.50f, 0.84f)
        }
        Glyph.Check -> p { checkPath(it) }
        Glyph.Lock -> {
            // Angles run clockwise from 3 o'clock, so 180 to 360 is the top half; the 0.40s box
            // centred at y 0.32 puts the shackle ends at (0.30, 0.32) and (0.70, 0.32).
            drawArc(
                color, startAngle = 180f, sweepAngle = 180f, useCenter = false,
                topLeft = Offset(s * 0.30f, s * 0.12f), size = Size(s * 0.40f, s * 0.40f), style = stroke,
            )
            // Shackle legs continue from the arc ends to 0.46, slightly overlapping the body's top
            // edge at 0.44 so no gap shows.
            line(0.30f, 0.32f, 0.30f, 0.46f)
            line(0.70f, 0.32f, 0.70f, 0.46f)
            // Body is filled (no style), with corners rounded by the stroke width.
            drawRoundRect(
                color, topLeft = Offset(s * 0.18f, s * 0.44f), size = Size(s * 0.64f, s * 0.46f),
                cornerRadius = CornerRadius(sw),
            )
        }
        Glyph.Globe -> {
            drawCircle(color, radius = s * 0.38f, center = Offset(s * 0.50f, s * 0.50f), style = stroke)
            // Meridian oval spans y 0.12 to 0.88, exactly the circle's top and bottom (0.50 ±
            // 0.38).
            drawOval(
                color, topLeft = Offset(s * 0.32f, s * 0.12f), size = Size(s * 0.36f, s * 0.76f), style = stroke,
            )
            line(0.12f, 0.50f, 0.88f, 0.50f)
        }
        Glyph.Apps -> {
            val rs = s * 0.32f
            val rr = s * 0.08f
            // Four squares of side 0.32s at 0.12 and 0.56 give 0.12 margins and a 0.12 gap (0.56 −
            // 0.44) in both directions.
            listOf(0.12f to 0.12f, 0.56f to 0.12f, 0.12f to 0.56f, 0.56f to 0.56f).forEach { (ox, oy) ->
                drawRoundRect(color, topLeft = Offset(s * ox, s * oy), size = Size(rs, rs), cornerRadius = CornerRadius(rr))
            }
        }
        Glyph.Phone -> {
            drawRoundRect(
                color, topLeft = Offset(s * 0.28f, s * 0.08f), size = Size(s * 0.44f, s * 0.84f),
                cornerRadius = CornerRadius(sw), style = stroke,
            )
            line(0.44f, 0.80f, 0.56f, 0.80f)
        }
        Glyph.Chat -> {
            drawRoundRect(
                color, topLeft = Offset(s * 0.10f, s * 0.14f), size = Size(s * 0.80f, s * 0.54f),
                cornerRadius = CornerRadius(s * 0.16f), style = stroke,
            )
            // Tail starts and ends on the bubble's bottom edge (0.14 + 0.54 = 0.68) and dips to
            // 0.88.
            p { chatTailPath(it) }
        }
        Glyph.Flame -> f { flamePath(it) }
        Glyph.Chevron -> p { chevronPath(it) }
        Glyph.Backspace -> {
            p { backspacePath(it) }
            // The cross is centred at (0.62, 0.50), inside the body between x 0.36 and 0.90.
            line(0.50f, 0.38f, 0.74f, 0.62f)
            line(0.74f, 0.38f, 0.50f, 0.62f)
        }
        Glyph.Pause -> {
            line(0.36f, 0.22f, 0.36f, 0.78f)
            line(0.64f, 0.22f, 0.64f, 0.78f)
        }
        Glyph.Star -> drawPath(
            Path().apply {
                // Ten vertices alternate outer radius 0.42 and inner 0.18 in 36° steps, starting
                // straight up because y grows downward.
                for (i in 0 until 10) {
                    val r = if (i % 2 == 0) 0.42f else 0.18f
                    val a = -PI / 2 + (i * PI / 5.0)
                    val x = (0.50f + r * cos(a).toFloat()) * s
                    // Centre y is 0.53: the top point lands at 0.53 − 0.42 = 0.11 and the lower
                    // points at 0.53 + 0.42·sin 54° ≈ 0.87, centring the star's height.
                    val y = (0.53f + r * sin(a).toFloat()) * s
                    if (i == 0) moveTo(x, y) else lineTo(x, y)
                }
                close()
            },
            color,
        )
        Glyph.Sound -> {
            f { soundPath(it) }
            // Sweep −45° to 45° is a right-facing arc in a box centred at (0.66, 0.50), just right
            // of the cone.
            drawArc(
                color, startAngle = -45f, sweepAngle = 90f, useCenter = false,
                topLeft = Offset(s * 0.46f, s * 0.30f), size = Size(s * 0.40f, s * 0.40f), style = stroke,
            )
        }
        Glyph.Users -> {
            drawCircle(color, radius = s * 0.13f, center = Offset(s * 0.36f, s * 0.32f), style = stroke)
            // Only the top half of this 0.50s-tall box is drawn, so the shoulders reach from y
            // 0.56 down to 0.81 even though the box extends past the canvas.
            drawArc(
                color, startAngle = 180f, sweepAngle = 180f, useCenter = false,
                topLeft = Offset(s * 0.12f, s * 0.56f), size = Size(s * 0.48f, s * 0.50f), style = stroke,
            )
            drawCircle(color, radius = s * 0.11f, center = Offset(s * 0.70f, s * 0.36f), style = stroke)
            // Starting at 200° and sweeping 140° stops short of the full half circle, giving the
            // rear figure narrower shoulders.
            drawArc(
                color, startAngle = 200f, sweepAngle = 140f, useCenter = false,
                topLeft = Offset(s * 0.50f, s * 0.60f), size = Size(s * 0.40f, s * 0.44f), style = stroke,
            )
        }
        Glyph.Download -> {
            line(0.50f, 0.12f, 0.50f, 0.66f)
            p { downloadPath(it) }
            line(0.18f, 0.86f, 0.82f, 0.86f)
        }
        Glyph.Alarm -> {
            // Same face and hands as Clock; the two diagonal strokes below add the bells at the
            // top corners.
            drawCircle(color, radius = s * 0.34f, center = Offset(s * 0.50f, s * 0.55f), style = stroke)
            line(0.50f, 0.55f, 0.50f, 0.36f)
            line(0.50f, 0.55f, 0.64f, 0.64f)
            line(0.14f, 0.24f, 0.27f, 0.12f)
            line(0.86f, 0.24f, 0.73f, 0.12f)
        }
        Glyph.Layers -> {
            drawRoundRect(
                color, topLeft = Offset(s * 0.12f, s * 0.12f), size = Size(s * 0.50f, s * 0.50f),
                cornerRadius = CornerRadius(sw), style = stroke,
            )
            drawRoundRect(
                color, topLeft = Offset(s * 0.38f, s * 0.38f), size = Size(s * 0.50f, s * 0.50f),
                cornerRadius = CornerRadius(sw), style = stroke,
            )
        }
        Glyph.Moon -> {
            // Difference subtracts an oval shifted up and right (reaching x 1.02) from the disc,
            // leaving a filled crescent on the lower left.
            drawPath(
                Path.combine(
                    PathOperation.Difference,
                    Path().apply { addOval(Rect(Offset(s * 0.12f, s * 0.12f), Size(s * 0.76f, s * 0.76f))) },
                    Path().apply { addOval(Rect(Offset(s * 0.36f, s * 0.02f), Size(s * 0.66f, s * 0.66f))) },
                ),
                color,
            )
        }
        Glyph.Battery -> {
            drawRoundRect(
                color, topLeft = Offset(s * 0.10f, s * 0.30f), size = Size(s * 0.68f, s * 0.40f),
                cornerRadius = CornerRadius(s * 0.08f), style = stroke,
            )
            // Terminal nub sits right of the body, whose right edge is 0.10 + 0.68 = 0.78.
            line(0.90f, 0.43f, 0.90f, 0.57f)
            // Inner bar has a fixed width of 0.30s; it does not vary with any input.
            drawRoundRect(
                color, topLeft = Offset(s * 0.22f, s * 0.41f), size = Size(s * 0.30f, s * 0.18f),
                cornerRadius = CornerRadius(s * 0.03f),
            )
        }
        Glyph.Clock -> {
            drawCircle(color, radius = s * 0.34f, center = Offset(s * 0.50f, s * 0.55f), style = stroke)
            line(0.50f, 0.55f, 0.50f, 0.36f)
            line(0.50f, 0.55f, 0.64f, 0.64f)
        }
        Glyph.Calendar -> {
            drawRoundRect(
                color, topLeft = Offset(s * 0.13f, s * 0.20f), size = Size(s * 0.74f, s * 0.68f),
                cornerRadius = CornerRadius(sw), style = stroke,
            )
            line(0.13f, 0.42f, 0.87f, 0.42f)
            // Rings start above the body (0.10) and cross its top edge at 0.20.
            line(0.34f, 0.10f, 0.34f, 0.28f)
            line(0.66f, 0.10f, 0.66f, 0.28f)
        }
        Glyph.Person -> {
            // Head radius equals the stroke width, so it scales with line weight.
            drawCircle(color, radius = sw, center = Offset(s * 0.50f, s * 0.17f))
            line(0.18f, 0.36f, 0.82f, 0.36f)
            line(0.50f, 0.36f, 0.50f, 0.60f)
            line(0.50f, 0.60f, 0.33f, 0.88f)
            line(0.50f, 0.60f, 0.67f, 0.88f)
        }
        Glyph.Plus -> {
            line(0.50f, 0.20f, 0.50f, 0.80f)
            line(0.20f, 0.50f, 0.80f, 0.50f)
        }
        Glyph.Minus -> line(0.20f, 0.50f, 0.80f, 0.50f)
        Glyph.Close -> {
            line(0.26f, 0.26f, 0.74f, 0.74f)
            line(0.74f, 0.26f, 0.26f, 0.74f)
        }
    }
}

/**
 * Symmetric about x 0.50; close() adds the straight bottom edge from (0.80, 0.70) back to the
 * start.
 */
private fun Path.bellPath(s: Float) {
    moveTo(0.20f * s, 0.70f * s)
    cubicTo(0.27f * s, 0.62f * s, 0.26f * s, 0.52f * s, 0.27f * s, 0.42f * s)
    cubicTo(0.29f * s, 0.25f * s, 0.40f * s, 0.15f * s, 0.50f * s, 0.15f * s)
    cubicTo(0.60f * s, 0.15f * s, 0.71f * s, 0.25f * s, 0.73f * s, 0.42f * s)
    cubicTo(0.74f * s, 0.52f * s, 0.73f * s, 0.62f * s, 0.80f * s, 0.70f * s)
    close()
}

/**
 * Starts and ends at the tip (0.50, 0.92), with mirrored halves meeting at the head's top.
 */
private fun Path.pinPath(s: Float) {
    moveTo(0.50f * s, 0.92f * s)
    cubicTo(0.30f * s, 0.70f * s, 0.20f * s, 0.54f * s, 0.20f * s, 0.40f * s)
    cubicTo(0.20f * s, 0.22f * s, 0.34f * s, 0.10f * s, 0.50f * s, 0.10f * s)
    cubicTo(0.66f * s, 0.10f * s, 0.80f * s, 0.22f * s, 0.80f * s, 0.40f * s)
    cubicTo(0.80f * s, 0.54f * s, 0.70f * s, 0.70f * s, 0.50f * s, 0.92f * s)
    close()
}

/**
 * Flat upper shoulders from the top point, then curves to the bottom point at 0.90.
 */
private fun Path.shieldPath(s: Float) {
    moveTo(0.50f * s, 0.10f * s)
    lineTo(0.82f * s, 0.22f * s)
    lineTo(0.82f * s, 0.48f * s)
    cubicTo(0.82f * s, 0.70f * s, 0.66f * s, 0.84f * s, 0.50f * s, 0.90f * s)
    cubicTo(0.34f * s, 0.84f * s, 0.18f * s, 0.70f * s, 0.18f * s, 0.48f * s)
    lineTo(0.18f * s, 0.22f * s)
    close()
}

/**
 * Filled shape tracing tip, left bulge, bottom, right bulge and back to the tip.
 */
private fun Path.dropPath(s: Float) {
    moveTo(0.50f * s, 0.08f * s)
    cubicTo(0.42f * s, 0.20f * s, 0.20f * s, 0.44f * s, 0.20f * s, 0.62f * s)
    cubicTo(0.20f * s, 0.80f * s, 0.34f * s, 0.92f * s, 0.50f * s, 0.92f * s)
    cubicTo(0.66f * s, 0.92f * s, 0.80f * s, 0.80f * s, 0.80f * s, 0.62f * s)
    cubicTo(0.80f * s, 0.44f * s, 0.58f * s, 0.20f * s, 0.50f * s, 0.08f * s)
    close()
}

/**
 * Two pages meet at the spine; the last curve returns to the start, so close() only joins the ends
 * with a round join instead of two caps.
 */
private fun Path.bookPath(s: Float) {
    moveTo(0.50f * s, 0.26f * s)
    cubicTo(0.40f * s, 0.18f * s, 0.25f * s, 0.17f * s, 0.10f * s, 0.20f * s)
    lineTo(0.10f * s, 0.80f * s)
    cubicTo(0.25f * s, 0.77f * s, 0.40f * s, 0.78f * s, 0.50f * s, 0.86f * s)
    cubicTo(0.60f * s, 0.78f * s, 0.75f * s, 0.77f * s, 0.90f * s, 0.80f * s)
    lineTo(0.90f * s, 0.20f * s)
    cubicTo(0.75f * s, 0.17f * s, 0.60f * s, 0.18f * s, 0.50f * s, 0.26f * s)
    close()
}

/**
 * Left open so the stroke shows round caps at both ends.
 */
private fun Path.checkPath(s: Float) {
    moveTo(0.18f * s, 0.52f * s)
    lineTo(0.41f * s, 0.74f * s)
    lineTo(0.82f * s, 0.28f * s)
}

private fun Path.chatTailPath(s: Float) {
    moveTo(0.30f * s, 0.68f * s)
    lineTo(0.26f * s, 0.88f * s)
    lineTo(0.48f * s, 0.68f * s)
}

/**
 * After the outer contour, the last two curves turn inward from (0.36, 0.34) to (0.50, 0.54) and
 * rise back to the tip, leaving a notch in the fill's upper left.
 */
private fun Path.flamePath(s: Float) {
    moveTo(0.50f * s, 0.06f * s)
    cubicTo(0.56f * s, 0.28f * s, 0.82f * s, 0.40f * s, 0.80f * s, 0.64f * s)
    cubicTo(0.78f * s, 0.82f * s, 0.64f * s, 0.94f * s, 0.50f * s, 0.94f * s)
    cubicTo(0.34f * s, 0.94f * s, 0.20f * s, 0.82f * s, 0.20f * s, 0.64f * s)
    cubicTo(0.20f * s, 0.50f * s, 0.30f * s, 0.42f * s, 0.36f * s, 0.34f * s)
    cubicTo(0.38f * s, 0.46f * s, 0.44f * s, 0.52f * s, 0.50f * s, 0.54f * s)
    cubicTo(0.46f * s, 0.38f * s, 0.46f * s, 0.22f * s, 0.50f * s, 0.06f * s)
    close()
}

/**
 * Downward V with its apex at (0.50, 0.64); left open.
 */
private fun Path.chevronPath(s: Float) {
    moveTo(0.22f * s, 0.36f * s)
    lineTo(0.50f * s, 0.64f * s)
    lineTo(0.78f * s, 0.36f * s)
}

/**
 * Rectangle from x 0.36 to 0.90 with a point at (0.08, 0.50) on the left.
 */
private fun Path.backspacePath(s: Float) {
    moveTo(0.36f * s, 0.22f * s)
    lineTo(0.90f * s, 0.22f * s)
    lineTo(0.90f * s, 0.78f * s)
    lineTo(0.36f * s, 0.78f * s)
    lineTo(0.08f * s, 0.50f * s)
    close()
}

/**
 * Square body from x 0.12 to 0.30 widening into a cone that reaches x 0.52.
 */
private fun Path.soundPath(s: Float) {
    moveTo(0.12f * s, 0.38f * s)
    lineTo(0.30f * s, 0.38f * s)
    lineTo(0.52f * s, 0.18f * s)
    lineTo(0.52f * s, 0.82f * s)
    lineTo(0.30f * s, 0.62f * s)
    lineTo(0.12f * s, 0.62f * s)
    close()
}

/**
 * Arrowhead apex at 0.68 overlaps the shaft end at 0.66, so round caps hide any seam.
 */
private fun Path.downloadPath(s: Float) {
    moveTo(0.28f * s, 0.46f * s)
    lineTo(0.50f * s, 0.68f * s)
    lineTo(0.72f * s, 0.46f * s)
}
