package com.fenratix.lockkit

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KitTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun qrCodeReadsBackAsItsText() {
        val text = Guardian.otpauthUrl(ByteArray(20) { it.toByte() }, "StudyLock")
        val bmp = qrBitmap(text, 240)
        val pixels = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val source = RGBLuminanceSource(bmp.width, bmp.height, pixels)
        assertEquals(text, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
    }

    @Test
    fun alarmsAreExactOnlyWhenAllowed() {
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        val op = PendingIntent.getBroadcast(app, 0, Intent("tick"), PendingIntent.FLAG_IMMUTABLE)
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        Alarms.set(app, 60_000, op)
        // An exact alarm has no window; an inexact one leaves the system to pick it.
        assertTrue(am.peekNextScheduledAlarm()!!.windowLengthMs != 0L)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        Alarms.set(app, 120_000, op)
        assertEquals(120_000L, am.peekNextScheduledAlarm()!!.triggerAtMs)
        assertEquals(0L, am.peekNextScheduledAlarm()!!.windowLengthMs)
        Alarms.cancel(app, op)
        assertEquals(null, am.peekNextScheduledAlarm())
    }
}
