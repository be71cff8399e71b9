package com.fenratix.studylock.ui

import androidx.compose.ui.graphics.ImageBitmap

/** An app with its package name, label and an optional [icon]. */
data class AppEntry(val pkg: String, val label: String, val icon: ImageBitmap? = null)
