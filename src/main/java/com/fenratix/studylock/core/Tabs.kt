package com.fenratix.studylock.core

/** One browser tab or window as the enforcer reads it; [address] is null when no address bar shows. */
data class TabView(val id: String, val address: String?, val editing: Boolean, val large: Boolean)

enum class TabActionKind { Redirect, Minimize }

/** What [BrowserPolicy] asks to be done to a tab; [label] names what was blocked. */
data class TabAction(val id: String, val kind: TabActionKind, val label: String)
