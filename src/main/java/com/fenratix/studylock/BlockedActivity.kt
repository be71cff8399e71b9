package com.fenratix.studylock

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.fenratix.lockkit.LockTheme
import com.fenratix.lockkit.ThemeColors
import com.fenratix.studylock.ui.BlockedScreen

/** Shows [BlockedScreen] over an app or site that is off-limits during the session. */
class BlockedActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = StudyApp.get(this).engine
        val course = engine.session?.config?.let(engine::courseLink)
        setContent {
            LockTheme(ThemeColors.study) {
                BlockedScreen(
                    blocked = intent.getStringExtra(EXTRA_WHAT).orEmpty(),
                    end = engine.session?.end,
                    course = course,
                    onBack = { if (course != null) engine.openCourse() else MainActivity.open(this); finish() },
                    onSession = { MainActivity.open(this); finish() },
                )
            }
        }
    }

    companion object {
        private const val EXTRA_WHAT = "what"

        fun show(ctx: Context, what: String) {
            ctx.startActivity(Intent(ctx, BlockedActivity::class.java).putExtra(EXTRA_WHAT, what)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }
    }
}
