package com.fenratix.studylock.core

import com.fenratix.lockkit.AppFiles
import com.fenratix.lockkit.AppLog
import com.fenratix.lockkit.lockJson
import kotlinx.serialization.Serializable

/**
 * The app's remembered settings, kept as one small JSON file:
 *  - the last focus duration you set;
 *  - the last profile and course URL you used;
 *  - which schedules have already fired;
 *  - your member ID in the study room;
 *  - a pending start, if any.
 */
@Serializable
data class Prefs(
    var lastMinutes: Double = 0.0,
    var lastProfileID: String? = null,
    var lastCourseURL: String? = null,
    var firedSchedules: List<String> = emptyList(),  // schedule IDs that have fired
    var roomMemberID: String? = null,
    var pendingStart: PendingStart? = null
) {
    companion object {
        const val FILE = "prefs.json"

        fun load(): Prefs {
            val prefs = AppFiles.readText(FILE)?.let {
                try {
                    lockJson.decodeFromString(serializer(), it)
                } catch (e: Exception) {
                    AppLog.write("couldn't read $FILE: ${e.message}")
                    null
                }
            }
            // A missing file and unparsable JSON both end here, so a corrupt file silently resets
            // every setting to its default instead of stopping load.
            return prefs ?: Prefs()
        }
    }

    fun save() {
        // Errors are only logged; the caller never learns the save failed.
        try {
            AppFiles.writeText(FILE, lockJson.encodeToString(serializer(), this))
        } catch (e: Exception) {
            AppLog.write("couldn't save prefs: ${e.message}")
        }
    }
}
