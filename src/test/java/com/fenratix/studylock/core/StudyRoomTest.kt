/*
 * Exercises StudyRoom against a room server run as a separate java process on a free local port.
 * One test has two clients post presence, see each other and leave. The other points a client at a
 * port nothing listens on, then checks the error text and when beatIfDue actually sends. Requests
 * complete asynchronously, so every check polls through until() rather than asserting at once, and
 * tearDown stops the process.
 */
package com.fenratix.studylock.core

import com.fenratix.lockkit.AppFiles
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.time.LocalDateTime
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Runs stubs/RoomServer.java as a child process and talks to it. */
class StudyRoomTest {
    @get:Rule val tmp = TemporaryFolder()
    private var server: Process? = null
    private val now = LocalDateTime.of(2024, 3, 6, 10, 0)

    @Before fun setUp() = AppFiles.init("StudyLock", tmp.root)

    @After fun tearDown() {
        // The child process is destroyed and awaited so it doesn't outlive the test and keep the
        // port.
        server?.destroy()
        server?.waitFor()
    }

    /**
     * Binding port 0 lets the OS pick a free port, which is released again right away for the
     * server to take.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    private fun until(what: String, check: () -> Boolean) {
        // Polls every 50 ms for up to 15 s, failing with the description if time runs out.
        val end = System.currentTimeMillis() + 15_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    private fun startServer(): String {
        val port = freePort()
        val log = tmp.newFile("server.log")
        // Runs the single-file source with the JDK running the tests; the relative script path
        // resolves against the working directory.
        val java = File(System.getProperty("java.home"), "bin/java").path
        server = ProcessBuilder(java, "stubs/RoomServer.java", port.toString())
            .redirectErrorStream(true).redirectOutput(log).start()
        until("the room server (${log.path})") {
            // If the process has died, fail with its log instead of waiting out the timeout; the
            // server counts as ready once a TCP connect succeeds.
            check(server!!.isAlive) { log.readText() }
            runCatching { Socket("127.0.0.1", port).close() }.isSuccess
        }
        return "http://127.0.0.1:$port"
    }

    @Test fun membersSeeEachOtherAndLeave() {
        val url = startServer()
        val ann = StudyRoom(url, Prefs())
        // A trailing slash on the base URL, and a room code differing in case and spaces, still
        // reach the same room.
        val bob = StudyRoom("$url/", Prefs())
        val annCfg = Config(roomCode = " study-1 ", roomName = "Ann")
        val bobCfg = Config(roomCode = "STUDY-1")
        ann.beatNow(annCfg, null, 12.7, now)
        until("Ann in the room") { ann.members.size == 1 }
        val session = Session(now, now.plusMinutes(25), 25.0)
        bob.beatNow(bobCfg, session, 30.0, now)
        until("both in the room") { bob.members.size == 2 }
        assertEquals(
            setOf(RoomMember("Ann", "idle", null, 12, me = false), RoomMember("Someone", "studying", session.end, 30, me = true)),
            bob.members.toSet(),
        )
        assertNull(bob.error)

        bob.leave("study-1")
        // Ann beats each round to fetch a fresh list, until Bob's entry is gone.
        until("Bob gone") {
            ann.beatNow(annCfg, null, 13.0, now)
            Thread.sleep(100)
            ann.members == listOf(RoomMember("Ann", "idle", null, 13, me = true))
        }
        // No code: nothing is sent and the members are cleared.
        ann.beatNow(Config(roomCode = " *! "), null, 0.0, now)
        assertEquals(emptyList<RoomMember>(), ann.members)
    }

    @Test fun deadServerSetsErrorAndBeatsOnlyWhenDue() {
        val answers = AtomicInteger()
        // Nothing listens on this port, so every request fails; the callback counts each answer
        // the client handles.
        val room = StudyRoom("http://127.0.0.1:${freePort()}", Prefs()) { answers.incrementAndGet() }
        val cfg = Config(roomCode = "ROOM")
        room.beatIfDue(cfg, null, { 0.0 }, now)
        until("the first answer") { answers.get() == 1 }
        assertTrue(room.error, room.error!!.startsWith("Couldn't reach the study room: "))
        room.beatIfDue(cfg, null, { 0.0 }, now.plusSeconds(59))                    // not due yet
        room.beatIfDue(cfg, null, { 0.0 }, now.plusSeconds(60))                    // a minute on
        until("the second answer") { answers.get() == 2 }
        // A changed session or room code sends at once, without waiting out the minute.
        room.beatIfDue(cfg, Session(now, now.plusMinutes(5), 5.0), { 0.0 }, now.plusSeconds(61))  // state changed
        until("the third answer") { answers.get() == 3 }
        room.beatIfDue(cfg.copy(roomCode = "OTHER"), null, { 0.0 }, now.plusSeconds(62))        // code changed
        until("the fourth answer") { answers.get() == 4 }
        // The pause lets any late extra beat arrive, proving exactly four were sent.
        Thread.sleep(300)
        assertEquals(4, answers.get())
    }
}
