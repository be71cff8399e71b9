package com.fenratix.studylock

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: runs the real StudyApp and MainActivity under Robolectric over the
 * data folder -Dstudylock.data (kept between starts, like a phone's), prints the texts on screen
 * and writes a PNG of it to -Dstudylock.shot. Not part of the test suite (no "Test" in its name).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
    @Test
    fun start() {
        // With no system properties the data folder and the screenshot both go under target/.
        val data = File(System.getProperty("studylock.data") ?: "target/studylock-data").absoluteFile.apply { mkdirs() }
        val shot = File(System.getProperty("studylock.shot") ?: "target/studylock.png").absoluteFile
        val app = ApplicationProvider.getApplicationContext<StudyApp>()
        // The app starts again over the data folder's files, as after a restart.
        data.copyRecursively(app.filesDir, overwrite = true)
        // Robolectric created the app before the files were copied in, so onCreate runs again to
        // read them.
        app.onCreate()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Three seconds of main-looper time lets posted work and animations settle before the
        // screen is drawn and read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        val root = activity.window.decorView
        // setup() has already laid the decor view out at the configured w411dp-h891dp size, so its
        // width and height are non-zero.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // Walks the view tree one level at a time, stopping at the first level with no children,
        // to find the Compose root view.
        val compose = generateSequence(listOf(root)) { views ->
            views.flatMap { v -> if (v is android.view.ViewGroup) (0 until v.childCount).map(v::getChildAt) else emptyList() }
                .ifEmpty { null }
        }.flatten().filterIsInstance<ViewRootForTest>().first()
        fun texts(node: SemanticsNode): List<String> =
            (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + node.children.flatMap(::texts)
        println("StudyLock is showing:")
        texts(compose.semanticsOwner.unmergedRootSemanticsNode).forEach { println("  $it") }
        println("Screenshot: $shot")
        // Copies the files back so the next start begins where this one left off.
        app.filesDir.copyRecursively(data, overwrite = true)
    }
}
