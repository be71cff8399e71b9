package com.fenratix.studylock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.fenratix.studylock.core.SessionSummary
import com.fenratix.studylock.core.WaterNote
import java.time.LocalDateTime

/** A request to show the start sheet; [autoStartAt] set means a scheduled block starts by itself then. */
data class StartRequest(val minutes: Double, val profileId: String?, val autoStartAt: LocalDateTime?)

/** The screen state that the engine's host sets and MainActivity reads. */
object StudyUi {
    /** Bumped by the host's refresh so the screen recomposes. */
    var tick by mutableIntStateOf(0)
    var startRequest by mutableStateOf<StartRequest?>(null)
    var startOpen by mutableStateOf(false)
    var completion by mutableStateOf<SessionSummary?>(null)
    /** The water break showing: its note and the glasses drunk so far this session. */
    var water by mutableStateOf<Pair<WaterNote, Int>?>(null)
}
