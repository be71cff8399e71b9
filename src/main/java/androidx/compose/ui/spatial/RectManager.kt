@file:JvmName("StudyLockRectManagerKt")

package androidx.compose.ui.spatial

import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.unit.IntOffset

/**
 * IntOffset.Max marks an offset that has not been set; any other value, including zero, counts as
 * set.
 */
private fun IntOffset.isSet(): Boolean = this != IntOffset.Max

/**
 * Inspects a 4x4 matrix (16 floats) and packs the result into two bits:
 *   bit 1: the upper-left 3x3 block is the identity (no rotation, scale or skew)
 *   bit 0: the translation components are zero and the last component is 1
 *
 * Returns 0 when the matrix has fewer than 16 values.
 */
private fun Matrix.analyzeComponents(): Int {
    // should never happen
    if (values.size < 16) return 0

    // Uses non-short-circuit `and` on 0/1 ints so every element is checked without branching; one
    // mismatch makes the result 0.
    val isIdentity3x3 =
        (values[0] == 1f).toInt() and (values[1] == 0f).toInt() and (values[2] == 0f).toInt() and // x axis
            (values[4] == 0f).toInt() and (values[5] == 1f).toInt() and (values[6] == 0f).toInt() and // y axis
            (values[8] == 0f).toInt() and (values[9] == 0f).toInt() and (values[10] == 1f).toInt() // z axis

    val hasNoTranslation =
        (values[12] == 0f).toInt() and (values[13] == 0f).toInt() and (values[14] == 0f).toInt() and // translation components
            (values[15] == 1f).toInt()

    // Example: a pure translation yields 0b10 = 2, identity yields 3, a scale with no translation
    // yields 1.
    return (isIdentity3x3 shl 1) or hasNoTranslation
}

/**
 * True whenever bit 1 is clear, regardless of translation, so any rotation, scale or skew counts.
 */
private val Int.hasNonTranslationComponents: Boolean get() = (this and 0x2) == 0
private val Int.isIdentity: Boolean get() = (this == 0x3)

inline fun Boolean.toInt() = if (this) 1 else 0
