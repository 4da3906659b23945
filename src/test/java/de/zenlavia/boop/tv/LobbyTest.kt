/*
 * Runs the real MainActivity through Tv against a server started by standIn and checks the lobby's
 * texts after remote key presses. JUnit makes a new instance for each test, so each test gets a
 * fresh server. The "boop" preferences hold the saved room and the per-room tokens, so tests clear
 * or seed them to decide which seat a TV takes. The qualifiers give a 960×540 dp landscape screen,
 * drawn in native graphics mode.
 */
package de.zenlavia.boop.tv

import android.view.KeyEvent.KEYCODE_DPAD_CENTER as CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN as DOWN
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT as RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP as UP
import de.zenlavia.boop.core.Api
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class LobbyTest {
    private val server = standIn()

    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("boop", 0)

    @Test
    fun startShowsTheLobbyOnceTheArtHasLoaded() {
        val tv = Tv(server).until { it.shows("Zu zweit, je ein Fernseher") }
        assertTrue(tv.texts().toString(), tv.shows("Schnelles Spiel") && tv.shows("Beitreten"))
    }

    @Test
    fun artThatCannotLoadKeepsTheLobbyWaitingForIt() {
        // Binding port 0 and closing the socket again gives a port with nothing listening on it,
        // so every art request fails.
        val closed = ServerSocket(0).use { it.localPort }
        // After a full second the lobby must still show the loading text instead of its menu.
        val tv = Tv("http://127.0.0.1:$closed").settle(1000)
        assertTrue(tv.shows("Brett und Steine werden geladen …"))
    }

    @Test
    fun quickGameTakesTheSavedSeatElseTheWaitingRoom() {
        // CENTER on the first row starts a quick game; on an empty server that makes a new room
        // with this TV alone in it.
        val first = Tv(server).press(CENTER).until { it.shows("RAUM ") }
        val room = first.texts().first { it.startsWith("RAUM ") }
        assertTrue(first.shows("Warte auf die zweite Person."))
        // The saved room and its token come first: the same seat again, so still waiting.
        val again = Tv(server).press(CENTER).until { it.shows(room) }
        assertTrue(again.shows("Warte auf die zweite Person."))
        // With the saved room and token gone, the next TV takes the second seat in the waiting
        // room and the game starts. The server's default name for seat 0 is "Spieler 1", and that
        // seat is to move.
        prefs().edit().clear().commit()
        val second = Tv(server).press(CENTER).until { it.shows(room) && it.shows("ist dran") }
        assertTrue(second.texts().toString(), second.shows("Spieler 1 ist dran."))
        // The first TV must also switch from waiting to its turn.
        assertTrue(first.until { it.shows("Setze einen Stein.") }.shows("Setze einen Stein."))
    }

    @Test
    fun joinByCodeTakesTheSeatInThatRoom() {
        // An empty room code and token over HTTP take seat 0 in a new room under the given name,
        // leaving it waiting for the TV.
        val room = runBlocking { Api(server).join("", "", "Ada") }.room
        val tv = Tv(server).press(DOWN)
        for (ch in room) {
            val i = AppState.CODE_CHARS.indexOf(ch)
            tv.press(CENTER)
            // The code starts as AAAA, so every position starts at the first character. Each
            // letter is reached the shorter way round: for index i up to 16, i UP presses; past
            // 16, length − i DOWN presses, which relies on wrap-around. In a 32-character set,
            // index 30 takes 2 DOWNs.
            repeat(if (i <= 16) i else AppState.CODE_CHARS.length - i) { tv.press(if (i <= 16) UP else DOWN) }
            // CENTER ends editing and RIGHT moves on to the next position; after four letters the
            // focus is on column 4.
            tv.press(CENTER, RIGHT)
        }
        // CENTER on column 4 joins the room typed in.
        tv.press(CENTER).until { it.shows("RAUM $room") }
        assertTrue(tv.texts().toString(), tv.shows("Ada ist dran."))
    }

    @Test
    fun unknownCodeShowsTheServersMessageAndTheLobbyStaysUsable() {
        // DOWN, four RIGHTs and CENTER join with the untouched code AAAA, which no room on a fresh
        // server can have.
        val tv = Tv(server).press(DOWN, RIGHT, RIGHT, RIGHT, RIGHT, CENTER).until { it.shows("gibt es nicht") }
        assertTrue(tv.shows("Einen Raum AAAA gibt es nicht."))
        // UP back to the first row must still start a quick game after the refusal.
        tv.press(UP, CENTER).until { it.shows("RAUM ") }
        assertTrue(tv.shows("Warte auf die zweite Person."))
    }

    @Test
    fun rowTwoOpensTheRulesAndOkClosesThem() {
        // The third row, index 2, opens the rules; CENTER closes them again.
        val tv = Tv(server).press(DOWN, DOWN, CENTER)
        assertTrue(tv.shows("Verstanden"))
        assertFalse(tv.press(CENTER).shows("Verstanden"))
    }

    @Test
    fun savedRoomIsPrefilled() {
        prefs().edit().putString("room", "BCDE").commit()
        val tv = Tv(server).settle()
        // The saved code appears as the only four one-letter texts on screen.
        assertEquals(listOf("B", "C", "D", "E"), tv.texts().filter { it.length == 1 })
    }
}
