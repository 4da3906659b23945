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
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The stand-in game server of stubs/, started once per test JVM on a free port. */
object StandIn {
    val base: String by lazy {
        val process = ProcessBuilder("java", "stubs/GameServer.java", "0").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val line = process.inputStream.bufferedReader().readLine() ?: error("stand-in did not start")
        "http://127.0.0.1:" + line.substringAfterLast(' ')
    }
}

/** One TV: the real MainActivity under Robolectric, driven by remote keys. */
class Tv(server: String = StandIn.base) {
    val activity: MainActivity = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent().putExtra("server", server),
    ).setup().get()

    /** Presses a key as the remote does, then lets the app settle. */
    fun press(code: Int): Tv {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        return settle()
    }

    fun press(vararg codes: Int): Tv = apply { codes.forEach { press(it) } }

    /** Runs the main looper, with real time for the network, for [millis]. */
    fun settle(millis: Long = 300): Tv = until(millis) { false }

    /** Runs the main looper until [done], for at most [millis]. */
    fun until(millis: Long = 10_000, done: () -> Boolean): Tv {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end && !done()) {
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
