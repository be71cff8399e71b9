package com.fenratix.studylock.ui

import com.fenratix.lockkit.Perm
import com.fenratix.lockkit.PermItem

/**
 * What StudyLock asks for, in the order onboarding shows them (one page each); Settings lists
 * the same items.
 */
val studyPermissions: List<PermItem> = listOf(
    PermItem(
        Perm.Notifications, "Notifications",
        "StudyLock uses notifications for your water break reminders.",
        required = true,
    ),
    PermItem(
        Perm.Accessibility, "Accessibility",
        "This is how StudyLock blocks other apps during a session and reads your study browser's " +
            "address bar to keep you on your allowed sites.",
        required = true,
    ),
    PermItem(
        Perm.QuietMode, "Do Not Disturb access",
        "Optional. Lets StudyLock silence the phone while a session runs.",
        required = false,
    ),
)
