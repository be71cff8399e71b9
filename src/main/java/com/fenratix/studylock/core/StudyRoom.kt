package com.fenratix.studylock.core

import com.fenratix.lockkit.AppLog
import com.fenratix.lockkit.LocalDateTimeIso
import com.fenratix.lockkit.lockJson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.time.Duration
import java.time.LocalDateTime
import java.util.concurrent.Executors
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * The study room: posts this device's presence (name, state, until, minutes today) and reads
 * back the room's members.
 *
 * Protocol, against [server] (a base URL):
 *  - PUT {server}/rooms/{code}/{memberId} with the presence JSON → the room's presences as a JSON array;
 *  - DELETE {server}/rooms/{code}/{memberId} → leaves the room.
 *
 * Network calls run on one background thread; after each answer [members] and [error] are updated
 * and [onChange] is called on that thread.
 */
class StudyRoom(server: String, private val prefs: Prefs, private val onChange: () -> Unit = {}) {
    companion object {
        /** Trimmed, upper case, letters/digits/'-' only; "" means no room. */
        fun normalize(code: String): String = code.trim().uppercase().filter { it.isLetterOrDigit() || it == '-' }
    }

    /** What is posted and what the server answers with, one per member. */
    @Serializable
    private data class Presence(
        val id: String = "",
        val name: String = "",
        val state: String = "idle",
        @Serializable(LocalDateTimeIso::class) val until: LocalDateTime? = null,
        val todayMin: Int = 0,
    )

    private val base = server.trimEnd('/')
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "study-room").apply { isDaemon = true } }
    private var lastBeat: LocalDateTime? = null
    private var lastKey = ""
    @Volatile private var room = ""

    /** The room's members as last answered; this device's entry has me = true. */
    @Volatile var members: List<RoomMember> = emptyList()
        private set

    /** Null after a success; a short message after a failure. */
    @Volatile var error: String? = null
        private set

    /** Created once and kept in prefs, so the server sees the same member across restarts. */
    private val memberId: String
        get() = prefs.roomMemberID ?: Ids.new().also { prefs.roomMemberID = it; prefs.save() }

    /** Beat when the last one is a minute old, or the room code or state changed since. */
    fun beatIfDue(config: Config, session: Session?, minutesToday: () -> Double, now: LocalDateTime) {
        val last = lastBeat
        if (last != null && Duration.between(last, now).seconds < 60 && key(config, session) == lastKey) return
        beatNow(config, session, minutesToday(), now)
    }

    fun beatNow(cfg: Config, session: Session?, minutesToday: Double, now: LocalDateTime) {
        lastBeat = now
        lastKey = key(cfg, session)
        val code = normalize(cfg.roomCode)
        room = code
        if (code.isEmpty()) {
            members = emptyList()
            error = null
            onChange()
            return
        }
        val id = memberId
        val presence = Presence(
            id = id,
            name = cfg.roomName.trim().ifEmpty { "Someone" },
            state = if (session != null) "studying" else "idle",
            until = session?.end,
            todayMin = minutesToday.toInt(),
        )
        val body = lockJson.encodeToString(Presence.serializer(), presence)
        worker.execute {
            try {
                val answer = send("PUT", code, id, body)
                val list = lockJson.decodeFromString(ListSerializer(Presence.serializer()), answer)
                // An answer for a room left meanwhile is dropped.
                if (room != code) return@execute
                members = list.map { RoomMember(it.name, it.state, it.until, it.todayMin, me = it.id == id) }
                error = null
            } catch (e: Exception) {
                val message = "Couldn't reach the study room: ${e.message ?: e.javaClass.simpleName}"
                error = message
                AppLog.write(message)
            }
            onChange()
        }
    }

    fun leave(code: String) {
        val c = normalize(code)
        if (c.isEmpty()) return
        val id = memberId
        worker.execute {
            try { send("DELETE", c, id, null) } catch (e: Exception) { AppLog.write("couldn't leave room $c: ${e.message}") }
        }
    }

    private fun key(cfg: Config, session: Session?) = normalize(cfg.roomCode) + "|" + (session != null)

    private fun send(method: String, code: String, id: String, body: String?): String {
        val c = URI("$base/rooms/$code/$id").toURL().openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 5000
            c.readTimeout = 5000
            c.requestMethod = method
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            if (c.responseCode !in 200..299) throw IOException("HTTP ${c.responseCode}")
            return c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            c.disconnect()
        }
    }
}
