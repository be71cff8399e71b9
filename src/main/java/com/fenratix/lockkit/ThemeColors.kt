package com.fenratix.lockkit

import androidx.compose.ui.graphics.Color

/** The accent and the three aurora glows of one theme. */
data class ThemeColors(val accent: Color, val glowA: Color, val glowB: Color, val glowC: Color) {
    companion object {
        /** Blue and indigo, the colours of the app icon. */
        val study = ThemeColors(Color(0xFF5B7CFA), Color(0xFF3446C0), Color(0xFF7B5BFA), Color(0xFF2B8CFA))

        /** Green and gold. */
        val prayer = ThemeColors(Color(0xFF2FB67C), Color(0xFF1E7A55), Color(0xFFC9A23A), Color(0xFF2F8FB6))
    }
}
