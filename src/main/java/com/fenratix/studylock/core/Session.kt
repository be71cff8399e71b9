/*
 * Keeps the running study session in a single JSON file: load reads and decodes it, returning null
 * when the file is missing or unreadable, and save writes it back or, given null, deletes the
 * file.
 */
package com.fenratix.studylock.core

import com.fenratix.lockkit.AppFiles
import com.fenratix.lockkit.AppLog
import com.fenratix.lockkit.LocalDateTimeIso
import com.fenratix.lockkit.lockJson
import java.time.LocalDateTime
import kotlinx.serialization.Serializable

/** State of the running study session, persisted to session.json. */
@Serializable
data class Session(
    @Serializable(LocalDateTimeIso::class) var start: LocalDateTime,
    @Serializable(LocalDateTimeIso::class) var end: LocalDateTime,
    var minutes: Double,
    var config: Config = Config(),
    var blockedApps: Int = 0,
    var blockedTabs: Int = 0,
    @Serializable(LocalDateTimeIso::class) var nextWaterAt: LocalDateTime? = null,
    var waterGlasses: Int? = null
) {
    companion object {
        const val FILE = "session.json"

        fun load(): Session? {
            val s = AppFiles.readText(FILE)?.let {
                // Any decoding error is logged and turned into null, so a corrupt file behaves
                // like no session instead of throwing to the caller.
                try { lockJson.decodeFromString(Session.serializer(), it) }
                catch (e: Exception) { AppLog.write("couldn't read $FILE: ${e.message}"); null }
            }
            s?.config?.normalized()
            return s
        }

        fun save(s: Session?) {
            // Null means no session, and deleting the file makes the next load return null.
            if (s == null) AppFiles.delete(FILE)
            else AppFiles.writeText(FILE, lockJson.encodeToString(Session.serializer(), s))
        }
    }
}
