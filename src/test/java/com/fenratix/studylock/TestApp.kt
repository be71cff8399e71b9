package com.fenratix.studylock

import androidx.test.core.app.ApplicationProvider
import com.fenratix.studylock.core.Config
import com.fenratix.studylock.core.Session

/** The real app, started again over files a test writes first, as after a restart. */
object TestApp {
    val app: StudyApp get() = ApplicationProvider.getApplicationContext()

    /** Writes [config] and [session] (when given), clears the screen state, and runs the app's start. */
    fun restart(config: Config? = null, session: Session? = null): StudyApp {
        // Robolectric keeps objects between tests; a new process would start with these empty.
        StudyUi.startRequest = null; StudyUi.startOpen = false; StudyUi.completion = null; StudyUi.water = null
        // A null config or session writes nothing, leaving the files as they are.
        config?.save()
        if (session != null) Session.save(session)
        // onCreate runs again so the app reads the files just written.
        return app.apply { onCreate() }
    }
}
