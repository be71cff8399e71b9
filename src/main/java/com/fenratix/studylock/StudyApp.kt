package com.fenratix.studylock

import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.fenratix.lockkit.AppFiles
import com.fenratix.lockkit.AppLog
import com.fenratix.studylock.core.Config
import com.fenratix.studylock.core.Rules
import com.fenratix.studylock.core.Session
import com.fenratix.studylock.core.SessionSummary
import com.fenratix.studylock.core.StudyEngine
import com.fenratix.studylock.core.StudyHost
import com.fenratix.studylock.core.StudyRoom
import com.fenratix.studylock.core.WaterNote
import java.time.LocalDateTime

/**
 * The application: owns the one [StudyEngine] and is its [StudyHost]. Screens read what the host
 * sets through [StudyUi].
 */
class StudyApp : Application(), StudyHost {

    lateinit var engine: StudyEngine
        private set

    override fun onCreate() {
        super.onCreate()
        AppFiles.init(getString(R.string.app_name), filesDir)
        engine = StudyEngine(this, session = Session.load())
        // Room answers arrive on a background thread; the screen is refreshed on the main one.
        val main = Handler(Looper.getMainLooper())
        engine.room = StudyRoom(getString(R.string.room_server), engine.prefs) { main.post(::refresh) }
        engine.enforcer = GuardService.Arm(this)
        val audio = getSystemService(AudioManager::class.java)
        engine.inCall = { audio.mode == AudioManager.MODE_IN_CALL || audio.mode == AudioManager.MODE_IN_COMMUNICATION }
        engine.resume()
        Scheduler.sync(this)
    }

    override fun showBanner(message: String, seconds: Double) {
        Toast.makeText(this, message, if (seconds > 3.5) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    override fun showCompletion(summary: SessionSummary) {
        StudyUi.completion = summary
        MainActivity.open(this)
    }

    override fun openStart(minutes: Double, profileId: String?, autoStartAt: LocalDateTime?) {
        StudyUi.startRequest = StartRequest(minutes, profileId, autoStartAt)
        MainActivity.open(this)
    }

    override fun openUrl(url: String, cfg: Config) {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(Rules.addressToUrl(url)))
            .setPackage(cfg.browser).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try { startActivity(view) } catch (e: Exception) { AppLog.write("couldn't open $url: ${e.message}") }
    }

    override val startWindowOpen: Boolean get() = StudyUi.startOpen

    override fun sessionStarting() {
        StudyUi.startRequest = null
        StudyUi.startOpen = false
    }

    override val waterBreakShowing: Boolean get() = StudyUi.water != null

    override fun showWaterBreak(note: WaterNote, glassesSoFar: Int) {
        StudyUi.water = note to glassesSoFar
        Notifier.showWater(this, note)
    }

    override fun closeWaterBreak() {
        StudyUi.water = null
        Notifier.cancelWater(this)
    }

    override fun playSound(name: String) {
        try {
            RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))?.play()
        } catch (e: Exception) { AppLog.write("couldn't play $name: ${e.message}") }
    }

    override fun refresh() { StudyUi.tick++ }

    companion object {
        fun get(ctx: Context): StudyApp = ctx.applicationContext as StudyApp
    }
}
