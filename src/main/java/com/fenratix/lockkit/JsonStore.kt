package com.fenratix.lockkit

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/** Generic load/save helpers for any @Serializable type using the shared lockJson config. */
object JsonStore {
    inline fun <reified T> load(name: String): T? {
        val text = AppFiles.readText(name) ?: return null
        // Decode errors are logged and yield null, so a damaged file reads the same as a missing
        // one.
        return try { lockJson.decodeFromString<T>(text) }
        catch (e: Exception) { AppLog.write("couldn't read $name: ${e.message}"); null }
    }
    inline fun <reified T> save(name: String, value: T) =
        AppFiles.writeText(name, lockJson.encodeToString(value))
}
