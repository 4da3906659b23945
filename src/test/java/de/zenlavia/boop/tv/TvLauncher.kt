/*
 * Loops on the test thread until the activity finishes or the key source has ended. Each line read
 * is pressed, the app gets 1.5 s, and then the screen is written as the next numbered PNG together
 * with a printed line of its texts. The first shot, taken before any key, shows the app after
 * start-up.
 */
package de.zenlavia.boop.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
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
        // Without -Dserver, a fresh server is started with standIn; 1.5 s of settling gives the
        // art time to load before the first shot.
        val tv = Tv(System.getProperty("server") ?: standIn()).settle(1500)
        var n = 0
        fun shot() {
            val view = tv.activity.window.decorView
            // An ARGB_8888 bitmap the size of the decor view; draw renders the whole view tree
            // into it.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // %03d names the shots 000.png, 001.png and so on, so they sort in the order they were
            // taken.
            val file = File(shots, "%03d.png".format(n++))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("${file.path}: " + tv.texts().joinToString(" | "))
        }
        shot()
        // The keys come on a thread of their own, so that the app runs on while none arrive.
        val keys = LinkedBlockingQueue<String>()
        val ended = AtomicBoolean()
        thread(isDaemon = true) {
            // Opening a FIFO blocks until a writer opens it; useLines closes the reader when the
            // source ends.
            File(System.getProperty("keys") ?: error("-Dkeys names the key file")).bufferedReader().useLines { lines -> lines.forEach(keys::put) }
            ended.set(true)
        }
        while (!tv.activity.isFinishing) {
            val key = keys.poll()
            if (key == null) {
                // Every key is queued before the end is set, so an empty queue then is the end.
                if (ended.get() && keys.isEmpty()) break
                // Settling 50 ms while no key is waiting keeps the app running between keys.
                tv.settle(50)
                continue
            }
            val name = key.trim().uppercase()
            // keyCodeFromString maps LEFT to KEYCODE_DPAD_LEFT and BACK to KEYCODE_BACK; an
            // unknown name gives KEYCODE_UNKNOWN.
            if (name.isNotEmpty()) tv.press(KeyEvent.keyCodeFromString("KEYCODE_" + if (name == "BACK") name else "DPAD_$name"))
            // An empty line skips the press but still settles and takes a shot, giving a fresh
            // screenshot without a key.
            tv.settle(1500)
            shot()
        }
    }
}
