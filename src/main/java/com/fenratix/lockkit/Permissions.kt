package com.fenratix.lockkit

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/** Checks each [Perm] for real and opens the system page that grants it. */
object Permissions {
    /** The app's App info page, where restricted settings can be allowed. */
    fun appInfo(ctx: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** The runtime permissions behind [perm], or null when it is a special access granted in Settings. */
    fun runtime(perm: Perm): Array<String>? = when (perm) {
        Perm.Notifications ->
            if (Build.VERSION.SDK_INT >= 33) arrayOf(Manifest.permission.POST_NOTIFICATIONS) else null
        Perm.Location -> arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        Perm.Calendar -> arrayOf(Manifest.permission.READ_CALENDAR)
        else -> null
    }

    /** Is [perm] granted now? [serviceClass] is the app's accessibility service, for [Perm.Accessibility]. */
    fun granted(ctx: Context, perm: Perm, serviceClass: Class<*>): Boolean = when (perm) {
        Perm.Notifications ->
            if (Build.VERSION.SDK_INT >= 33) has(ctx, Manifest.permission.POST_NOTIFICATIONS)
            else ctx.getSystemService(NotificationManager::class.java).areNotificationsEnabled()
        Perm.Overlay -> Settings.canDrawOverlays(ctx)
        Perm.Accessibility -> {
            val enabled = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
            val service = ComponentName(ctx, serviceClass)
            enabled.split(':').any { ComponentName.unflattenFromString(it) == service }
        }
        Perm.ExactAlarms -> Alarms.canExact(ctx)
        Perm.QuietMode -> ctx.getSystemService(NotificationManager::class.java).isNotificationPolicyAccessGranted
        Perm.Battery -> ctx.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(ctx.packageName)
        // Either precision of location will do.
        Perm.Location -> runtime(perm)!!.any { has(ctx, it) }
        Perm.Calendar -> has(ctx, Manifest.permission.READ_CALENDAR)
    }

    /** Opens the settings page that grants [perm]; App info when that page can't be opened. */
    fun open(ctx: Context, perm: Perm) {
        val pkg = Uri.fromParts("package", ctx.packageName, null)
        val intent = when (perm) {
            Perm.Notifications -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
            Perm.Overlay -> Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkg)
            Perm.Accessibility -> Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            Perm.ExactAlarms -> Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, pkg)
            Perm.QuietMode -> Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
            Perm.Battery -> Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            Perm.Location, Perm.Calendar -> appInfo(ctx)
        }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try { ctx.startActivity(intent) }
        catch (e: Exception) { AppLog.write("couldn't open settings for $perm: ${e.message}"); ctx.startActivity(appInfo(ctx)) }
    }

    private fun has(ctx: Context, permission: String) =
        ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
