package com.fenratix.studylock

import android.accessibilityservice.AccessibilityService
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.fenratix.studylock.core.BrowserInfo
import com.fenratix.studylock.core.BrowserPolicy
import com.fenratix.studylock.core.Browsers
import com.fenratix.studylock.core.Config
import com.fenratix.studylock.core.Enforcer
import com.fenratix.studylock.core.Session
import com.fenratix.studylock.core.TabActionKind
import com.fenratix.studylock.core.TabView

/**
 * The enforcer. While a session is armed, a window of an app that is not usable is covered by the
 * blocked screen, and the session's browser is kept on allowed sites through its address bar.
 */
class GuardService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        check(event.packageName?.toString() ?: return, rootInActiveWindow)
    }

    override fun onInterrupt() {}

    /** Judge the app [pkg] in front; [root] is its window's node tree. */
    internal fun check(pkg: String, root: AccessibilityNodeInfo?) {
        val cfg = armed?.config ?: return
        if (pkg == packageName || pkg == "com.android.systemui") return
        val browser = Browsers.info(cfg.browser)
        if (browser != null && Browsers.info(pkg) == browser) return checkBrowser(pkg, browser, root, cfg)
        // The launcher and keyboard are looked up only for an app that isn't usable, not on every event.
        if (pkg in cfg.usableApps() || pkg == launcher() || pkg == keyboard()) return
        val label = try { packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString() }
            catch (_: Exception) { pkg.substringAfterLast('.') }
        block(label, isTab = false)
    }

    private fun checkBrowser(pkg: String, info: BrowserInfo, root: AccessibilityNodeInfo?, cfg: Config) {
        val engine = StudyApp.get(this).engine
        val bar = root?.let { find(it, info.urlBarIds) }
        val bounds = Rect().also { root?.getBoundsInScreen(it) }
        val large = bounds.width() >= resources.displayMetrics.widthPixels / 2
        val tab = TabView(pkg, bar?.text?.toString(), bar?.isFocused == true, large)
        for (action in policy.decide(listOf(tab), cfg, engine.now, engine::noteCourseUrl)) when (action.kind) {
            // Back to the course, or the blocked screen when there is no course to go to.
            TabActionKind.Redirect ->
                if (engine.courseLink(cfg) != null) { engine.openCourse(); count(action.label) } else block(action.label, isTab = true)
            TabActionKind.Minimize -> { performGlobalAction(GLOBAL_ACTION_HOME); count(action.label) }
        }
    }

    private fun block(label: String, isTab: Boolean) {
        count(label, isTab)
        BlockedActivity.show(this, label)
    }

    private fun count(label: String, isTab: Boolean = true) {
        val engine = StudyApp.get(this).engine
        engine.bumpBlocked(isTab)
        engine.blockBanner(label)
    }

    /** The address bar: the first node whose view id is one of [ids]. */
    private fun find(node: AccessibilityNodeInfo, ids: List<String>): AccessibilityNodeInfo? {
        if (ids.any { node.viewIdResourceName?.endsWith(":id/$it") == true }) return node
        for (i in 0 until node.childCount) node.getChild(i)?.let { child -> find(child, ids)?.let { return it } }
        return null
    }

    private fun launcher(): String? = packageManager.resolveActivity(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)?.activityInfo?.packageName

    private fun keyboard(): String? = Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
        ?.let { ComponentName.unflattenFromString(it)?.packageName }

    /** Arms the service for a session and turns Do Not Disturb on and off with it. */
    class Arm(private val ctx: Context) : Enforcer {
        override fun begin(session: Session) {
            armed = session
            policy.reset()
            if (session.config.silenceDuringSession) quiet(true)
        }

        override fun end() {
            armed = null
            quiet(false)
        }

        private fun quiet(on: Boolean) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            if (!nm.isNotificationPolicyAccessGranted) return
            if (on) {
                if (dndBefore == null) dndBefore = nm.currentInterruptionFilter
                nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
            } else dndBefore?.let { nm.setInterruptionFilter(it); dndBefore = null }
        }
    }

    companion object {
        /** The running session while armed; null between sessions. */
        private var armed: Session? = null
        private val policy = BrowserPolicy()
        /** The interruption filter to restore when the session ends. */
        private var dndBefore: Int? = null
    }
}
