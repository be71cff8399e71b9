package com.fenratix.studylock.ui

import com.fenratix.lockkit.Perm

/** Platform capabilities the settings screen uses. */
interface SettingsActions {
    /**
     * granted reports current state; request only asks, so check granted again afterwards.
     */
    fun granted(perm: Perm): Boolean
    fun request(perm: Perm)
    fun exportHistory()
    fun installedApps(): List<AppEntry>
    fun installedBrowsers(): List<String>
}
