/*
 * Shared color palette: white foregrounds at falling alpha, fixed status colors and dark surface
 * colors.
 */
package com.fenratix.lockkit

import androidx.compose.ui.graphics.Color

object Lk {
    // foregrounds
    val text = Color.White
    /**
     * The 0.85, 0.60 and 0.42 alphas give three steps down from full white text.
     */
    val soft = Color.White.copy(alpha = 0.85f)
    val muted = Color.White.copy(alpha = 0.60f)
    val faint = Color.White.copy(alpha = 0.42f)
    val hairline = Color.White.copy(alpha = 0.08f)
    val field = Color.White.copy(alpha = 0.08f)
    // status
    val warning = Color(0xFFFF9F0A)
    val danger = Color(0xFFFF6B6B)
    val good = Color(0xFF4ADE80)
    // surfaces
    val bar = Color(0xF20A0B10)     // translucent
    val menu = Color(0xFF181A22)    // opaque
}
