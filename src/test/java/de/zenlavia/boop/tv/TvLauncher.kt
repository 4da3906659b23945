package de.zenlavia.boop.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The host's part of a TV, for a person to try the app (README): starts MainActivity against
 * -Dserver, reads remote keys line by line from -Dkeys (a file or FIFO; UP, DOWN, LEFT, RIGHT,
 * CENTER, BACK, an empty line presses nothing) and writes the screen after each line as a numbered
 * PNG into -Dshots. Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class TvLauncher {
    @Test
    fun run() {
        val shots = File(System.getProperty("shots", "target/tv")).apply { mkdirs() }
        val tv = Tv(System.getProperty("server") ?: standIn()).settle(1500)
        var n = 0
        fun shot() {
            val view = tv.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File(shots, "%03d.png".format(n++))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("${file.path}: " + tv.texts().joinToString(" | "))
        }
        shot()
        File(System.getProperty("keys", "/dev/stdin")).bufferedReader().useLines { lines ->
            for (line in lines) {
                val key = line.trim()
                if (key.isNotEmpty()) tv.press(KeyEvent.keyCodeFromString("KEYCODE_" + key.uppercase().let { if (it in setOf("UP", "DOWN", "LEFT", "RIGHT", "CENTER")) "DPAD_$it" else it }))
                tv.settle(1500)
                shot()
                if (tv.activity.isFinishing) break
            }
        }
    }
}
