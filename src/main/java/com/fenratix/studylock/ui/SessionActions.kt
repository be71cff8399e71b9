package com.fenratix.studylock.ui

/** What the session screen asks its host to do. */
interface SessionActions {
    /**
     * Water reminder callbacks; snoozeWater postpones rather than dismisses the prompt.
     */
    fun drankWater()
    fun snoozeWater()
    fun emergencyExit()
    fun openApp(pkg: String)
    fun openCourse()
}
