package com.fenratix.lockkit

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** Appends to log.txt in the app's folder; the file is cleared once it passes 400000 bytes. */
object AppLog {
    private val stampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    @Synchronized
    fun write(message: String) {
        // Logging before AppFiles.init is silently dropped instead of throwing.
        if (!AppFiles.ready) return
        try {
            val file = AppFiles.file("log.txt")
            // The whole log is cleared, not trimmed, so older entries are lost at once.
            if (file.length() > 400_000) file.writeText("")
            file.appendText("${LocalDateTime.now().format(stampFormat)} ${AppFiles.name}: $message\n")
        } catch (_: Exception) {}
    }
}
