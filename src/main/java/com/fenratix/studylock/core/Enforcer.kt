package com.fenratix.studylock.core

/**
 * Platform behaviour hooks, called as the lock starts and ends.
 */
interface Enforcer {
    /** Lock is active. */
    fun begin(session: Session)

    /** Lock ended. */
    fun end()
}
