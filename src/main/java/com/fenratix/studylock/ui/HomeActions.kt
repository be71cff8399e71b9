package com.fenratix.studylock.ui

/** What the home screen asks its host to do. */
interface HomeActions {
    /**
     * Minutes is a Double, so a session length need not be a whole number of minutes.
     */
    fun lockIn(minutes: Double)
    fun lockInAgain()
    fun openSettings()
}
