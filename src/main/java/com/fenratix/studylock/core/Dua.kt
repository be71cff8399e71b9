/*
 * Holds one du'a for display, with its text, meaning, source and note.
 */
package com.fenratix.studylock.core

data class Dua(
    val arabic: String,
    val transliteration: String,
    val meaning: String,
    val source: String,
    val note: String,
)
