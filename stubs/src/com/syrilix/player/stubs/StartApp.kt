/*
 * The start: opens the app as a user does (permission allowed) on the folder named by music.dir,
 * prints what the main screen shows (each song row, each playlist row) and saves the window as
 * target/start.png. Surefire leaves it out of the test run; `mvn -q test -Dtest=StartApp` runs it.
 */
package com.syrilix.player.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syrilix.player.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val activity = Host.launch().get()
        check(!activity.isFinishing) { "MusicActivity did not start" }
        // Glide reads album art on its own threads and posts each image to the main looper.
        repeat(20) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        val width = activity.resources.displayMetrics.widthPixels
        val height = activity.resources.displayMetrics.heightPixels
        println("歌曲：")
        Host.rows(activity, R.id.rv_songs, width, height).forEach { println("  " + texts(it).joinToString(" · ")) }
        println("歌单：")
        Host.rows(activity, R.id.rv_playlists, width, height).forEach { println("  " + texts(it).joinToString(" · ")) }

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        activity.window.decorView.draw(Canvas(bitmap))
        val png = File("target/start.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("截图：$png")
    }

    /** The texts a row shows. */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOfNotNull(view.text.toString().ifBlank { null })
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
