/*
 * Draws the app's padlock icon, shows the welcome screen and routes the onboarding flow by a page
 * index that the caller holds and changes through onPage. Page 0 is the welcome screen, whose
 * button asks for page 1. Pages 1 to the size of studyPermissions each show one permission step,
 * and any higher page shows the supplied settings content. The caller also provides the grant
 * check and the permTick counter, and bumping permTick makes the current step read its granted
 * state again.
 */
package com.fenratix.studylock.ui

import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenratix.lockkit.Aurora
import com.fenratix.lockkit.Kicker
import com.fenratix.lockkit.Lk
import com.fenratix.lockkit.Perm
import com.fenratix.lockkit.PermItem
import com.fenratix.lockkit.PermissionPage
import com.fenratix.lockkit.PillButton
import com.fenratix.lockkit.displayStyle
import com.fenratix.lockkit.glass

@Composable
fun AppIconArt(size: Dp) {
    // The artwork spans 824 design units on each axis, so dividing the canvas width by this value
    // gives the pixel scale used for every coordinate, length and radius below.
    val design = 824f
    Canvas(
        Modifier
            .size(size)
            .clip(RoundedCornerShape((size.value * 0.225f).dp))
    ) {
        // Uses only the width because the size modifier makes the canvas square. For example, a
        // 412 px wide canvas gives s = 0.5, so the keyhole centre (512, 624) lands at (206, 262).
        val s = this.size.width / design

        // Maps a point of the artwork (drawn between 100 and 924 on each axis) onto the canvas.
        fun p(x: Float, y: Float) = Offset((x - 100f) * s, (y - 100f) * s)

        // Background gradient, top to bottom
        drawRect(Brush.verticalGradient(listOf(Color(0xFF5B7CFA), Color(0xFF2B2F9E))))

        // Padlock: stroked shackle, white body and keyhole
        val sw = 74f * s
        // The shackle runs from the bottom of the left leg up to 424, over a half circle and down
        // the right leg. The arc's bounding square spans x 372 to 652 and y 284 to 564, so its
        // centre is (512, 424) and its radius is 140. The arc starts at 180 degrees, the left
        // side, and its positive sweep passes over the top to the right leg. Because forceMoveTo
        // is false, the arc joins the current point and the stroke stays continuous.
        val shackle = Path().apply {
            moveTo(p(372f, 504f).x, p(372f, 504f).y)
            lineTo(p(372f, 424f).x, p(372f, 424f).y)
            arcTo(
                rect = Rect(
                    offset = p(372f, 284f),
                    size = Size(280f * s, 280f * s),
                ),
                startAngleDegrees = 180f,
                sweepAngleDegrees = 180f,
                forceMoveTo = false,
            )
            lineTo(p(652f, 504f).x, p(652f, 504f).y)
        }
        // The shackle is drawn before the body. The body starts at y 454, so it hides the
        // round-capped leg ends at 504.
        drawPath(shackle, Color(0xFFE8ECFF), style = Stroke(sw, cap = StrokeCap.Round))

        // The body spans x 282 to 742 and y 454 to 814 in design units.
        drawRoundRect(
            color = Color.White,
            topLeft = p(282f, 454f),
            size = Size(460f * s, 360f * s),
            cornerRadius = CornerRadius(70f * s),
        )
        // The circle and the slot share a colour, so together they read as one keyhole.
        drawCircle(Color(0xFF3446C0), radius = 46f * s, center = p(512f, 624f))
        // The slot is a trapezoid 36 units wide at y 614, which lies inside the circle, and it
        // widens to 72 units at y 734.
        val slot = Path().apply {
            moveTo(p(494f, 614f).x, p(494f, 614f).y)
            lineTo(p(530f, 614f).x, p(530f, 614f).y)
            lineTo(p(548f, 734f).x, p(548f, 734f).y)
            lineTo(p(476f, 734f).x, p(476f, 734f).y)
            close()
        }
        drawPath(slot, Color(0xFF3446C0))
    }
}

@Composable
fun WelcomePage(onStart: () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Aurora()
        Column(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Together with the weighted spacer further down, this splits the free height equally
            // and centres the text block vertically.
            Spacer(Modifier.weight(1f))
            AppIconArt(96.dp)
            Spacer(Modifier.height(24.dp))
            Kicker("Welcome to")
            Text("StudyLock", style = displayStyle(48f))
            Spacer(Modifier.height(12.dp))
            Text(
                "Lock in to your study apps and sites for a set time. While a session runs, " +
                    "only your study browser (on allowed sites) and your allowed apps work; " +
                    "everything else shows a “Locked in” screen. There's no early exit.",
                color = Lk.soft, fontSize = 16.sp, lineHeight = 23.sp,
            )
            Spacer(Modifier.height(18.dp))
            Column(Modifier.fillMaxWidth().glass().padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    "Next: a few permissions, each with its reason, then your browser, sites and apps.",
                    color = Lk.soft, fontSize = 14.sp,
                )
            }
            Spacer(Modifier.weight(1f))
            Row(Modifier.fillMaxWidth().padding(vertical = 20.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                // Takes the leftover width so the button sits at the end of the row.
                Spacer(Modifier.weight(1f))
                PillButton("Get Started", onStart)
            }
        }
    }
}

@Composable
fun OnboardingScreen(
    page: Int,
    onPage: (Int) -> Unit,
    granted: (Perm) -> Boolean,
    onAllow: (Perm) -> Unit,
    onAppInfo: () -> Unit,
    permTick: Int,
    settings: @Composable () -> Unit,
) {
    val perms = studyPermissions
    // With three permissions, page 2 shows perms[1] as step 2 of 3, and page 4 falls through to
    // settings. Pressing next on the last step gives size + 1, which reaches settings. An empty
    // list sends page 1 straight to settings.
    when {
        page == 0 -> WelcomePage(onStart = { onPage(1) })
        page <= perms.size -> {
            val item = perms[page - 1]
            // Read again whenever permTick changes, so a permission result or returning from
            // system settings updates the granted state.
            val isGranted = permTick.let { granted(item.perm) }
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                Aurora(intensity = 0.8f)
                // The step number equals page because the welcome screen takes page 0.
                PermissionPage(
                    item = item, granted = isGranted, step = page, total = perms.size,
                    onAllow = { onAllow(item.perm) }, onNext = { onPage(page + 1) }, onAppInfo = onAppInfo,
                    modifier = Modifier.windowInsetsPadding(WindowInsets.safeDrawing),
                )
            }
        }
        else -> settings()
    }
}
