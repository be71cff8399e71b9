/*
 * Checks Permissions.granted for two kinds of permission on the Robolectric-started StudyApp,
 * passing GuardService as the service class each time. The notification result follows a runtime
 * grant made on the application's shadow. The accessibility result follows the secure setting that
 * lists enabled accessibility services, which the test writes directly.
 */
package com.fenratix.lockkit

import android.Manifest
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.fenratix.studylock.GuardService
import com.fenratix.studylock.StudyApp
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    private val app = ApplicationProvider.getApplicationContext<StudyApp>()

    @Test
    fun runtimePermissionIsCheckedThroughThePermissionCheck() {
        // The call returns false before the grant, so its change to true can only come from the
        // grant on the next line.
        assertFalse(Permissions.granted(app, Perm.Notifications, GuardService::class.java))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(Permissions.granted(app, Perm.Notifications, GuardService::class.java))
    }

    @Test
    fun accessibilityIsGrantedOnlyWhenOurServiceIsEnabled() {
        val key = Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        // A list holding only another package's service must not count.
        Settings.Secure.putString(app.contentResolver, key, "com.other.app/com.other.app.Reader")
        assertFalse(Permissions.granted(app, Perm.Accessibility, GuardService::class.java))
        // Entries are separated by a colon, and ours is in the short form: the package, a slash,
        // then a class name that starts with a dot.
        Settings.Secure.putString(app.contentResolver, key,
            "com.other.app/com.other.app.Reader:com.fenratix.studylock/.GuardService")
        assertTrue(Permissions.granted(app, Perm.Accessibility, GuardService::class.java))
    }
}
