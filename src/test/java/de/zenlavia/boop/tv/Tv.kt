/*
 * Test harness that runs the real MainActivity under Robolectric and drives it like a remote.
 * press sends key events and advances the main looper. until and settle let real threads, such as
 * the network and the server process, make progress while the looper runs. texts reads what
 * Compose shows through its semantics tree. standIn starts the server program as a child process
 * and returns its base URL. Table builds a two-seat game from these: the TV takes seat 0 by quick
 * game and its own Api takes seat 1.
 */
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
import de.zenlavia.boop.core.Api
import kotlinx.coroutines.runBlocking
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts the stand-in game server of stubs/ on a free port; it ends with the test JVM. */
fun standIn(): String {
    // Port argument 0 lets the server choose a free port; stderr is merged into stdout, so all of
    // its output arrives on one stream.
    val process = ProcessBuilder("java", "stubs/GameServer.java", "0").redirectErrorStream(true).start()
    // The process is destroyed only when the JVM exits, so every call leaves one server running
    // until then.
    Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
    val line = process.inputStream.bufferedReader().readLine() ?: error("stand-in did not start")
    // The last word of the first output line is taken as the port, e.g. 43210 from a line ending
    // "port 43210".
    return "http://127.0.0.1:" + line.substringAfterLast(' ')
}

/** One TV: the real MainActivity under Robolectric, driven by remote keys. */
class Tv(server: String) {
    /**
     * The server URL travels as the "server" intent extra; setup takes the activity through
     * create, start and resume.
     */
    val activity: MainActivity = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent().putExtra("server", server),
    ).setup().get()

    /** Presses keys as the remote does, each followed by a few frames. */
    fun press(vararg codes: Int): Tv = apply {
        for (code in codes) {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            // Down and up are both sent, so a handler on either action sees a full press.
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            // idleFor advances Robolectric's main looper clock by 100 ms and runs the work and
            // frames due within it; without it, nothing the key started would run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /** Runs the main looper, with real time for the network, for [millis]. */
    fun settle(millis: Long = 300): Tv = until(millis) { false }

    /** Runs the main looper until [done], for at most [millis]. */
    fun until(millis: Long = 10_000, done: (Tv) -> Boolean): Tv {
        // The deadline is in real time. Each turn advances the looper 50 ms and sleeps 20 ms, so
        // background threads can deliver their results.
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end && !done(this)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        // Returns even when done never held; callers assert on the screen afterwards.
        return this
    }

    fun shows(text: String): Boolean = texts().any { text in it }

    /** Every text that Compose shows, from its semantics tree. */
    fun texts(): List<String> {
        // Before Compose has attached a root view, the result is an empty list.
        val root = compose(activity.window.decorView) ?: return emptyList()
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            // The unmerged tree lists every Text node on its own instead of merged into its
            // parents.
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.children.forEach(::walk)
        }
        walk(root.semanticsOwner.unmergedRootSemanticsNode)
        return out
    }

    private fun compose(v: View): ViewRootForTest? =
        v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { compose(g.getChildAt(it)) } }
}

/** A fresh stand-in, a TV at seat 0 by quick game, and the second seat taken over HTTP. */
class Table {
    val server = standIn()
    /**
     * Quick game on a fresh server opens a new room; its code is read from the "RAUM " text.
     */
    val tv = Tv(server).press(KeyEvent.KEYCODE_DPAD_CENTER).until { it.shows("RAUM ") }
    val room = tv.texts().first { it.startsWith("RAUM ") }.removePrefix("RAUM ")
    private val api = Api(server)
    /**
     * Seat 0's token is read from the TV's preferences under token_<room>. A join with an empty
     * token then takes seat 1.
     */
    private val tokens = listOf(
        tv.activity.getSharedPreferences("boop", 0).getString("token_$room", "")!!,
        runBlocking { api.join(room, "", "") }.token,
    )

    /**
     * The defaults send at -1 and kind 1 for intents such as "ready" that need no cell.
     */
    fun act(seat: Int, type: String, at: Int = -1, kind: Int = 1) = runBlocking {
        api.action(room, tokens[seat]) { it.put("type", type).put("at", at).put("kind", kind) }
    }

    /** Places for both seats in turn, seat 0 first: cell numbers, "c" after one for a cat. */
    fun play(moves: String) = moves.split(" ").forEachIndexed { i, m ->
        act(i % 2, "place", m.removeSuffix("c").toInt(), if (m.endsWith("c")) 2 else 1)
    }
}
