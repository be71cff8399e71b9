package com.fenratix.studylock.ui

/** A subject as the settings UI edits it. */
data class SubjectView(
    val name: String,
    val sites: List<String>,
    val apps: List<String>,
    val course: String,
)
