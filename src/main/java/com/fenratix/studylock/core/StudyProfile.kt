package com.fenratix.studylock.core

import kotlinx.serialization.Serializable

// A subject the student is allowed to work on.
@Serializable
data class StudyProfile(
    var id: String = Ids.new(),
    var name: String = "New subject",
    var allowedSites: List<String> = listOf(),
    var allowedApps: List<String> = listOf(),
    var courseURL: String = ""
)
