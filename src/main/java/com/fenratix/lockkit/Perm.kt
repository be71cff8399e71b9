package com.fenratix.lockkit

/** The permissions and special accesses an app of the kit can ask for. */
enum class Perm { Notifications, Overlay, Accessibility, ExactAlarms, QuietMode, Battery, Location, Calendar }

/** One permission as the onboarding pages and the settings list show it. */
data class PermItem(val perm: Perm, val title: String, val why: String, val required: Boolean)
