package de.zenlavia.boop.tv

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts the stand-in game server of stubs/ on a free port; it ends with the test JVM. */
fun standIn(): String {
    val process = ProcessBuilder("java", "stubs/GameServer.java", "0").redirectErrorStream(true).start()
    Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
    val line = process.inputStream.bufferedReader().readLine() ?: error("stand-in did not start")
    return "http://127.0.0.1:" + line.substringAfterLast(' ')
}

/** One TV: the real MainActivity under Robolectric, driven by remote keys. */
class Tv(server: String) {
    val activity: MainActivity = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent().putExtra("server", server),
    ).setup().get()

    /** Presses keys as the remote does, each followed by a few frames. */
    fun press(vararg codes: Int): Tv = apply {
        for (code in codes) {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /** Runs the main looper, with real time for the network, for [millis]. */
    fun settle(millis: Long = 300): Tv = until(millis) { false }

    /** Runs the main looper until [done], for at most [millis]. */
    fun until(millis: Long = 10_000, done: (Tv) -> Boolean): Tv {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end && !done(this)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        return this
    }

    fun shows(text: String): Boolean = texts().any { text in it }

    /** Every text that Compose shows, from its semantics tree. */
    fun texts(): List<String> {
        val root = compose(activity.window.decorView) ?: return emptyList()
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.children.forEach(::walk)
        }
        walk(root.semanticsOwner.unmergedRootSemanticsNode)
        return out
    }

    private fun compose(v: View): ViewRootForTest? =
        v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { compose(g.getChildAt(it)) } }
}
