/*
 * Hosts a Compose UI that picks one screen on each recomposition: onboarding, a pending start
 * sheet, the running session, a finished-session card, settings, or home otherwise. Engine and
 * StudyUi state drive the choice, and local snapshot state (now, showSettings, exitOpen, refresh)
 * forces redraws, with now updated by a once-a-second loop. Screen callbacks arrive through the
 * HomeActions, SettingsActions and SessionActions overrides, which call the engine and then
 * Scheduler.sync so the alarms follow the new state. Result launchers are fields so they are
 * registered before the activity starts, and they handle permission requests, CSV export and PNG
 * saving. A completion card is drawn into a graphics layer, captured into shareBitmap, and then
 * either shared from the cache through a FileProvider or written to a picked document.
 */
package com.fenratix.studylock

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.toBitmap
import com.fenratix.lockkit.AppLog
import com.fenratix.lockkit.Guardian
import com.fenratix.lockkit.LockTheme
import com.fenratix.lockkit.Perm
import com.fenratix.lockkit.Permissions
import com.fenratix.lockkit.ThemeColors
import com.fenratix.studylock.core.Browsers
import com.fenratix.studylock.core.Config
import com.fenratix.studylock.core.Day
import com.fenratix.studylock.core.Records
import com.fenratix.studylock.ui.AppEntry
import com.fenratix.studylock.ui.CompletionScreen
import com.fenratix.studylock.ui.EmergencyExitDialog
import com.fenratix.studylock.ui.HomeActions
import com.fenratix.studylock.ui.HomeModel
import com.fenratix.studylock.ui.HomeScreen
import com.fenratix.studylock.ui.OnboardingScreen
import com.fenratix.studylock.ui.SessionActions
import com.fenratix.studylock.ui.SessionScreen
import com.fenratix.studylock.ui.SettingsActions
import com.fenratix.studylock.ui.SettingsScreen
import com.fenratix.studylock.ui.ShareCard
import com.fenratix.studylock.ui.StartScreen
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDateTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The app's single activity: routes between onboarding, the start sheet, the running
 * session, the completion card, settings and home.
 */
class MainActivity : ComponentActivity(), HomeActions, SettingsActions, SessionActions {

    /**
     * Resolved again on every access, so each read of app.engine goes through StudyApp.get for
     * this context.
     */
    private val app get() = StudyApp.get(this)

    // ─── Volatile UI state lives here. The engine + wall-clock session are the truth;
    //     `refresh` is only used to nudge recomposition after an out-of-band change.
    private var refresh by mutableIntStateOf(0)
    /**
     * Written only by the tick loop in onCreate; homeModel and nextSchedule read it, so today's
     * total and the next schedule move with the clock.
     */
    internal var now by mutableStateOf(LocalDateTime.now())
    /**
     * Only takes effect when no onboarding, start request, session or completion card outranks it
     * in the screen choice.
     */
    private var showSettings by mutableStateOf(false)
    /**
     * Set by emergencyExit, and cleared by the dialog's dismiss or when the session ends.
     */
    private var exitOpen by mutableStateOf(false)
    /**
     * Null until installedApps first runs. Nothing shown here clears it, so apps installed later
     * only appear once the activity is recreated.
     */
    private var appsCache: List<AppEntry>? = null

    // ─── Built exactly once, before the activity starts — registering later throws. ───
    private val askPermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { refresh++ }

    /**
     * Launched by exportHistory. A null uri means the picker was cancelled and nothing is written.
     * Records.csv() is read when the document is chosen, not when export was tapped.
     */
    private val saveCsv = registerForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv")
    ) { uri -> if (uri != null) write(uri, Records.csv().toByteArray()) }

    /** Writes the captured card to a file the user picks. Declared up-front like the others. */
    internal val savePng = registerForActivityResult(
        ActivityResultContracts.CreateDocument("image/png")
    ) { uri ->
        val bmp = shareBitmap
        // Writes only when a document was picked and a card was captured earlier; otherwise the
        // callback does nothing and shows no toast.
        if (uri != null && bmp != null) try {
            contentResolver.openOutputStream(uri)?.use {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            toast("Saved.")
        } catch (e: Exception) { toast("Couldn't save: ${e.message}") }
    }

    /**
     * Everything visible is built inside setContent, and the when block below decides the screen
     * from onboarding state, the start request, the session, the completion card and the settings
     * flag, in that order.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            LockTheme(ThemeColors.study) {
                // rememberSaveable so activity recreation (rotation, theme, process
                // death) can't bounce a first-run user to Home mid-onboarding.
                var step by rememberSaveable { mutableIntStateOf(0) }
                // Starts as Config.exists, so a user with a saved config skips onboarding. It
                // becomes true only through the onboarding settings save.
                var onboarded by rememberSaveable { mutableStateOf(Config.exists) }
                val scope = rememberCoroutineScope()

                // Tick the clock once a second.
                LaunchedEffect(Unit) {
                    // Runs for as long as the composition lives and is cancelled with it. Because
                    // of the delay, now can lag real time by up to about a second.
                    while (true) {
                        now = LocalDateTime.now()
                        delay(1_000)
                    }
                }

                // Read so every tick recomposes the screen.
                val tick = StudyUi.tick
                val engine = app.engine
                // Read again on each recomposition, so the screen follows the engine once
                // something causes a redraw.
                val session = engine.session
                // "Lock in" is a UI overlay only when IDLE.
                val startRequest = StudyUi.startRequest
                // A finished card shows over Home only when IDLE.
                val completion = StudyUi.completion.takeIf { session == null }

                // Route any overlay (settings / start / completion) through the system
                // back gesture back to Home instead of exiting the app.
                BackHandler(startRequest != null || showSettings || completion != null) {
                    // Order matters: a start request is closed before the completion card, and
                    // settings last, matching the order the screens are chosen below.
                    when {
                        // cancelStart also clears the engine's pending start and resyncs the
                        // alarms, so Back on the start sheet does the same as its Cancel button.
                        startRequest != null -> cancelStart()
                        // Closes only the card. No session or engine state changes.
                        completion != null -> StudyUi.completion = null
                        else -> showSettings = false
                    }
                }
                // The exit dialog belongs to one session: once it ends, by code or by time, the
                // dialog is closed so the next session doesn't open with it.
                LaunchedEffect(session == null) { if (session == null) exitOpen = false }

                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // Precedence example: if settings are open and a session starts, the session
                    // screen wins. showSettings stays true, so settings come back after the
                    // session unless a completion card is set, because the card ranks higher.
                    when {
                        !onboarded -> OnboardingScreen(
                            page = step, onPage = { step = it },
                            granted = ::granted, onAllow = ::request,
                            onAppInfo = { startActivity(Permissions.appInfo(this@MainActivity)) },
                            permTick = refresh,
                            settings = {
                                SettingsScreen(
                                    config = firstConfig(), firstRun = false, onboarding = true,
                                    actions = this@MainActivity, refresh = refresh,
                                    onSave = { engine.apply(it); onboarded = true; Scheduler.sync(this@MainActivity) },
                                    onBack = {}, // nothing to go back to mid-onboarding
                                )
                            },
                        )
                        // A start request that arrives during a session is not shown and stays in
                        // StudyUi. Its sheet appears once the session becomes null.
                        startRequest != null && session == null -> {
                            // Config is read at composition time, and describe applies each
                            // subject id to it so the summary changes as the subject changes.
                            val cfg = engine.config
                            StartScreen(
                                minutes = startRequest.minutes,
                                subjects = cfg.allSubjects,
                                initialSubject = startRequest.profileId,
                                describe = { id -> describe(cfg.applying(id)) },
                                waterMinutes = cfg.waterReminderMinutes,
                                showDuas = cfg.showDuas,
                                autoStartAt = startRequest.autoStartAt,
                                now = now,
                                guardianSet = Guardian.isSet(),
                                onStart = { subject ->
                                    StudyUi.startRequest = null; StudyUi.startOpen = false
                                    engine.startSession(startRequest.minutes, subject)
                                    Scheduler.sync(this@MainActivity)
                                },
                                onCancel = ::cancelStart,
                            )
                            // Mark the start sheet as shown for this request.
                            LaunchedEffect(startRequest) { StudyUi.startOpen = true }
                        }
                        session != null -> {
                            // The app list is rebuilt on every recomposition from the cached
                            // installed apps, so it follows the session's config.
                            SessionScreen(
                                session = session, now = now,
                                apps = sessionApps(session.config),
                                courseAvailable = engine.courseLink(session.config),
                                friendIsWatching = Guardian.isSet(), water = StudyUi.water,
                                actions = this@MainActivity,
                            )
                            // The dialog only passes the code to engine.emergencyExit. If the
                            // session ends, the effect above resets exitOpen.
                            if (exitOpen) {
                                EmergencyExitDialog(
                                    onCode = { code -> engine.emergencyExit(code) },
                                    onDismiss = { exitOpen = false },
                                )
                            }
                        }
                        completion != null -> {
                            // The card is recorded into a layer, so the picture shared or
                            // saved is the one drawn on screen.
                            val panel = rememberGraphicsLayer()
                            // The card's content is supplied as the trailing lambda, and the share
                            // and save buttons capture whatever the layer last recorded.
                            CompletionScreen(
                                data = completion,
                                onShare = {
                                    scope.launch {
                                        // toImageBitmap suspends, hence the coroutine. capture
                                        // stores the bitmap in shareBitmap before it is shared, so
                                        // a later Save writes the same picture.
                                        panel.toImageBitmap().asAndroidBitmap()
                                            .capture()?.share()
                                    }
                                },
                                onSave = {
                                    scope.launch {
                                        // The capture must finish before the picker opens, because
                                        // the savePng callback reads shareBitmap. The suggested
                                        // name uses the completion's date.
                                        if (panel.toImageBitmap().asAndroidBitmap().capture() != null)
                                            savePng.launch("StudyLock ${completion.date.toLocalDate()}.png")
                                    }
                                },
                                onDismiss = { StudyUi.completion = null },
                            ) {
                                ShareCard(
                                    data = completion,
                                    // record() routes the drawing into the layer, which is
                                    // then drawn on screen.
                                    modifier = Modifier.drawWithContent {
                                        // Records the card's drawing into the layer, then draws
                                        // the layer, so the screen and the captured bitmap come
                                        // from one recording.
                                        panel.record { this@drawWithContent.drawContent() }
                                        drawLayer(panel)
                                    },
                                )
                            }
                        }
                        showSettings -> {
                            // Settings edit the live engine config. onSave applies the result,
                            // closes the screen and resyncs the alarms.
                            val cfg = engine.config
                            SettingsScreen(
                                config = cfg, firstRun = false, onboarding = false,
                                actions = this@MainActivity, refresh = refresh,
                                onSave = { engine.apply(it); showSettings = false; Scheduler.sync(this@MainActivity) },
                                onBack = { showSettings = false },
                            )
                        }
                        else -> {
                            // Rebuilt on every recomposition, which the clock causes once a
                            // second, so history is reloaded at that rate while Home is showing.
                            HomeScreen(homeModel(), actions = this@MainActivity)
                        }
                    }
                }
            }
        }
    }

    /**
     * Bumping refresh makes the onboarding and settings screens, which take it as an input, check
     * permissions again after the user returns from system settings.
     */
    override fun onResume() {
        super.onResume()
        // Permissions may have changed while away: refresh the screen, then make sure
        // the water channel and the alarms are in place.
        refresh++
        Notifier.ensureQuietWaterChannel(this)
        // Alarms are resynced on each resume, so they reflect whatever the engine holds after time
        // away.
        Scheduler.sync(this)
    }

    private fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    /**
     * Used by the CSV export. A null output stream skips the write, but the success toast is still
     * shown. Any exception ends in a toast with its message.
     */
    private fun write(uri: Uri, bytes: ByteArray) {
        try {
            contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
            toast("Exported.")
        } catch (e: Exception) {
            toast("Couldn't save: ${e.message}")
        }
    }

    /** The editor preloaded with a first-run default browser: the first installed one, or none. */
    private fun firstConfig(): Config {
        val cfg = app.engine.config.clone()
        // Fills in a browser only when none is set, using the first installed supported browser,
        // or an empty string when none is installed.
        if (cfg.browser == null) cfg.browser = installedBrowsers().firstOrNull() ?: ""
        return cfg
    }

    /** Backs out of the start sheet and clears any pending start. */
    internal fun cancelStart() {
        StudyUi.startRequest = null
        StudyUi.startOpen = false
        app.engine.clearPendingStart()
        Scheduler.sync(this)
    }

    /**
     * Builds Home's snapshot from the engine config, prefs, room state and loaded history, all
     * read at the time of the call.
     */
    private fun homeModel(): HomeModel {
        val engine = app.engine
        val cfg = engine.config
        val history = Records.loadHistory()
        val room = engine.room
        return HomeModel(
            now = now,
            browser = if (Browsers.info(cfg.browser) != null)
                "Studying in ${Browsers.name(cfg.browser)}" else "No browser in sessions",
            lastMinutes =
                if (engine.prefs.lastMinutes > 0) engine.prefs.lastMinutes
                else cfg.durationsMinutes.firstOrNull() ?: 50.0,
            lastSubject = cfg.allSubjects.firstOrNull { it.first == engine.prefs.lastProfileID }?.second
                ?: cfg.profileName,
            durations = cfg.durationsMinutes,
            today = history[Day.key(now)] ?: 0.0,
            week = Records.minutesThisWeek(history, now),
            streak = Records.streak(history, now),
            bySubject = Records.bySubjectThisWeek(now),
            roomCode = cfg.roomCode,
            room = room?.members ?: emptyList(),
            roomError = room?.error,
            nextSchedule = nextSchedule(cfg),
            needsSetup = !granted(Perm.Accessibility) || !granted(Perm.Notifications),
        )
    }

    /**
     * Scans today and the seven days after it (eight dates), so a weekly slot that has already
     * passed today is still found one week later.
     */
    private fun nextSchedule(cfg: Config): Pair<LocalDateTime, Double>? {
        var best: Pair<LocalDateTime, Double>? = null
        for (ahead in 0L..7L) {
            val date = now.toLocalDate().plusDays(ahead)
            // Example: Sunday is ISO 7, and 7 % 7 + 1 = 1. Monday is ISO 1, and 1 % 7 + 1 = 2.
            // Saturday is ISO 6 and gives 7.
            val dow = date.dayOfWeek.value % 7 + 1 // ISO Mon=1 → Sun=1 numbering
            for (sched in cfg.schedules) {
                if (dow !in sched.weekdays) continue
                // Expects "H:M". Example: "7:30" gives 07:30. Missing parts, non-numbers and
                // out-of-range values such as "24:00" skip the schedule.
                val parts = sched.time.split(':')
                val h = parts.getOrNull(0)?.toIntOrNull() ?: continue
                val m = parts.getOrNull(1)?.toIntOrNull() ?: continue
                if (h !in 0..23 || m !in 0..59) continue
                val at = date.atTime(h, m)
                // Only strictly future times count. now includes seconds, so a slot at the current
                // minute has already passed.
                if (at <= now) continue
                // Keeps the earliest time found. On a tie the schedule listed first wins, because
                // only a strictly earlier time replaces it.
                if (best == null || at < best.first) best = at to sched.minutes
            }
        }
        return best
    }

    /** (apps, sites) halves of the consent sheet's per-profile summary, for the start request. */
    private fun describe(cfg: Config): Pair<String, String> {
        val labels = installedApps().associate { it.pkg to it.label }
        val names = buildList {
            if (Browsers.info(cfg.browser) != null) add(Browsers.name(cfg.browser))
            cfg.allowedApps.filter { Browsers.info(it) == null }.forEach { add(labels[it] ?: it.substringAfterLast('.')) }
        }
        // Blank site entries are dropped. Sites are reported as "No websites" when none remain or
        // when the configured browser is unknown, since the sites are reached only through that
        // browser.
        val sites = cfg.allowedSites.filter { it.isNotBlank() }
        return shortList(names) to
                (if (sites.isEmpty() || Browsers.info(cfg.browser) == null) "No websites"
                 else shortList(sites))
    }

    /**
     * Example: five names give "a, b, c +2 more". Three or fewer are joined in full, and an empty
     * list gives an empty string.
     */
    private fun shortList(list: List<String>): String =
        if (list.size <= 3) list.joinToString(", ")
        else list.take(3).joinToString(", ") + " +${list.size - 3} more"

    /** Resolve the session's usable apps to launchable entries with real labels. */
    private fun sessionApps(cfg: Config): List<AppEntry> {
        // Apps that are not installed get a placeholder entry made from the last package segment.
        // The result is sorted by label, ignoring case.
        val byPkg = installedApps().associateBy { it.pkg }
        return cfg.usableApps().map { byPkg[it] ?: AppEntry(it, it.substringAfterLast('.')) }
            .sortedBy { it.label.lowercase() }
    }

    /** The most recent shared card, kept so "Save" can write the bytes the user already saw. */
    private var shareBitmap: Bitmap? = null

    /**
     * Stores the bitmap for a later Save and returns it unchanged, so the null checks at the call
     * sites always go ahead.
     */
    internal fun Bitmap.capture(): Bitmap? { shareBitmap = this; return this }

    internal fun Bitmap.share() {
        try {
            // Writes to the same cache path every time, overwriting the previous card.
            val dir = File(cacheDir, "share").apply { mkdirs() }
            val file = File(dir, "StudyLock.png")
            FileOutputStream(file).use { compress(Bitmap.CompressFormat.PNG, 100, it) }
            // The FileProvider authority is built as the package name plus ".share". The
            // read-grant flag below lets the receiving app open the content URI.
            val uri = FileProvider.getUriForFile(this@MainActivity, "${packageName}.share", file)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(send, "Share your session"))
        } catch (e: Exception) { AppLog.write("share failed: ${e.message}"); toast("Couldn't share the image.") }
    }

    // ─── HomeActions ──────────────────────────────────────────────────────────
    override fun lockIn(minutes: Double) {
        // Open the consent sheet instead of starting; Home's "last" becomes the default.
        StudyUi.startRequest = StartRequest(minutes, app.engine.prefs.lastProfileID, null)
    }

    /**
     * The engine handles repeating the last session.
     */
    override fun lockInAgain() { app.engine.lockInAgain() }

    override fun openSettings() { showSettings = true }

    // ─── SessionActions ───────────────────────────────────────────────────────
    override fun openCourse() { app.engine.openCourse() }

    /**
     * FLAG_ACTIVITY_NEW_TASK starts the app in its own task. If the package has no launch intent,
     * nothing happens and no toast is shown.
     */
    override fun openApp(pkg: String) {
        try {
            packageManager.getLaunchIntentForPackage(pkg)?.let {
                startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        } catch (_: Exception) { toast("Couldn't open it.") }
    }

    /**
     * The engine updates the water state first, so the resync plans the next reminder from it.
     */
    override fun drankWater() {
        app.engine.drankWater()
        Scheduler.sync(this)
    }

    override fun snoozeWater() {
        app.engine.snoozeWater()
        Scheduler.sync(this)
    }

    /**
     * Only opens the dialog. The exit itself depends on engine.emergencyExit accepting the code
     * entered there.
     */
    override fun emergencyExit() { exitOpen = true }

    // ─── Onboarding permissions ───────────────────────────────────────────────
    override fun granted(perm: Perm): Boolean = Permissions.granted(this, perm, GuardService::class.java)

    /**
     * The system dialog is used only for permissions that have runtime names and are not yet
     * granted. Otherwise, including when already granted, Permissions.open opens its page. The
     * askPermissions callback bumps refresh so the grant state is read again.
     */
    override fun request(perm: Perm) {
        val perms = Permissions.runtime(perm)
        if (perms != null && !granted(perm)) askPermissions.launch(perms)
        else Permissions.open(this, perm)
    }

    // ─── Settings data ────────────────────────────────────────────────────────
    /** Launchable apps from the launcher-intent query, cached after the first call. */
    override fun installedApps(): List<AppEntry> = appsCache ?: run {
        // The query excludes this app and keeps one entry per package, the first activity
        // returned. Entries are sorted by label, ignoring case.
        val pm = packageManager
        val resolved = try {
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            pm.queryIntentActivities(launcher, 0)
                .mapNotNull { it.activityInfo }
                .filter { it.packageName != packageName }
                .distinctBy { it.packageName }
                .map {
                    // The icon is scaled to 96×96. If loading or converting it fails, the entry
                    // keeps its label and has no icon.
                    val icon = try {
                        it.loadIcon(pm).toBitmap(96, 96).asImageBitmap()
                    } catch (_: Exception) { null }
                    AppEntry(it.packageName, it.loadLabel(pm).toString(), icon)
                }
                .sortedBy { it.label.lowercase() }
        } catch (_: Exception) {
            // Failure yields an empty list, and that empty list is cached too, so the query is not
            // retried for this activity.
            emptyList()
        }
        resolved.also { appsCache = it }
    }

    /**
     * Checks each supported browser and its variants for a launch intent, then maps any variant
     * back to its main package through Browsers.info. The result follows the order of
     * Browsers.supported, which firstConfig relies on when it takes the first entry.
     */
    override fun installedBrowsers(): List<String> = Browsers.supported
        .flatMap { listOf(it.pkg) + it.variants }
        .filter { pkg -> try { packageManager.getLaunchIntentForPackage(pkg) != null } catch (_: Exception) { false } }
        .map { Browsers.info(it)!!.pkg }
        .distinct()

    /**
     * The picker suggests this file name, and saveCsv writes the CSV once a document is chosen.
     */
    override fun exportHistory() { saveCsv.launch("StudyLock history.csv") }

    companion object {
        /** Bring StudyLock back to the foreground. */
        fun open(ctx: Context) {
            // NEW_TASK allows a start from a non-activity context. REORDER_TO_FRONT brings an
            // existing instance forward instead of stacking a new one. A failure is only logged.
            try {
                ctx.startActivity(
                    Intent(ctx, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                )
            } catch (e: Exception) {
                AppLog.write("couldn't open the app: ${e.message}")
            }
        }
    }
}
