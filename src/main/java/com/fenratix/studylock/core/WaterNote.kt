/*
 * Immutable value pairing a note's text with its source string.
 */
package com.fenratix.studylock.core

data class WaterNote(val text: String, val source: String)
