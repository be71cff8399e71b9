/*
 * Walks the first run of MainActivity from a restart with no saved Config, clicking only visible
 * texts in page order. The notifications page is answered through a hand-made permission result.
 * The accessibility page opens system settings, and a Do Not Disturb page follows. The editor's
 * Save writes the Config and leads to the home screen.
 */
package com.fenratix.studylock

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.fenratix.studylock.core.Config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun firstRunWalksThePermissionsToTheEditorAndSavesTheConfig() {
        val app = TestApp.restart()
        // The restart passes no config, and the flow only makes sense while none is saved.
        assertFalse(Config.exists)
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            compose.onNodeWithText("Get Started").performClick()

            // Notifications: Allow asks through the system's permission dialog.
            compose.onNodeWithText("Notifications").assertExists()
            compose.onNodeWithText("Allow").performClick()
            val asked = shadowOf(activity).lastRequestedPermission
            // single() also proves that exactly one permission was asked for.
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions.single())
            // The dialog grants it: the page reads the permission again.
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            // Robolectric shows no dialog, so the grant is made on the shadow and the result is
            // handed back by hand with the same request code.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            compose.onNodeWithText("Allowed").assertExists()
            compose.onNodeWithText("Next").performClick()

            // Accessibility: Allow opens its settings page, and App info is offered.
            compose.onNodeWithText("Allow").performClick()
            assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
            compose.onNodeWithText("Open App Info").performScrollTo().performClick()
            // App info is started from the activity, while the accessibility settings page was
            // started through the application.
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
            // Do Not Disturb, granted meanwhile: only Next is offered.
            shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
            // Skip for Now leaves the accessibility page without its grant; the policy access
            // granted just above decides what the next page offers.
            compose.onNodeWithText("Skip for Now").performClick()
            compose.onNodeWithText("Next").performClick()

            compose.onNodeWithText("Save").performClick()
            // Save on the editor is what creates the config file.
            assertTrue(Config.exists)
            compose.onNodeWithText("Lock in").assertExists()
        }
    }
}
