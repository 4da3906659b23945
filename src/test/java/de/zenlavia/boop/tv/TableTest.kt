/*
 * Plays real turns with Table: the TV holds seat 0 and seat 1 acts over HTTP. The tests check the
 * log lines and prompts the screen shows. Every test starts once the TV shows "Setze einen
 * Stein.", so both seats are taken and seat 0 is to move. Cell numbers run row-major on the
 * six-wide board, and the server names them column letter plus row counted from the bottom: 0 is
 * a6, 1 is b6 and 7 is b5.
 */
package de.zenlavia.boop.tv

import android.view.KeyEvent.KEYCODE_BACK as BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER as CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN as DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT as LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT as RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP as UP
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class TableTest {
    private val table = Table()
    private val tv = table.tv.until { it.shows("Setze einen Stein.") }

    @Test
    fun headRowOpensLogAndRulesAndDownReturnsToTheBoard() {
        // UP into the head row and CENTER open the log. BACK closes it, RIGHT goes to the second
        // head entry, and CENTER opens the rules.
        tv.press(UP, CENTER)
        assertTrue(tv.shows("Verlauf"))
        tv.press(BACK, RIGHT, CENTER)
        assertTrue(!tv.shows("Verlauf") && tv.shows("Verstanden"))
        // CENTER closes the rules and DOWN returns to the primary cell, 0. RIGHT moves to cell 1,
        // b6, and CENTER places a kitten there.
        tv.press(CENTER, DOWN, RIGHT, CENTER).until { it.shows("auf b6") }
        assertTrue(tv.texts().toString(), tv.shows("Spieler 1 setzt ein Kätzchen auf b6."))
    }

    @Test
    fun placeBoopsTheNeighbourOffTheBoardBackToItsOwner() {
        tv.press(CENTER).until { it.shows("auf a6") }
        // Seat 1's kitten on cell 7, b5, sits diagonally next to a6. It pushes that piece towards
        // a square off the board, so the piece goes back to seat 0's hand.
        table.act(1, "place", 7)
        tv.until { it.shows("zurück auf die Hand") }
        assertTrue(tv.texts().toString(), tv.shows("Ein Stein von Spieler 1 fällt von a6 zurück auf die Hand."))
    }

    @Test
    fun threeInALineComeBackAsCatsAndThePickerPlacesACat() {
        table.play("20 17 14 9 33 35")
        // The six placements alternate seat 0 and seat 1 and must end with a line of three for
        // seat 0. The keys then go right into the picker and down to the second pick, choose it,
        // step left onto the board and place there, which must land on f5.
        tv.until { it.shows("bekommt drei Katzen") }.press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, DOWN, CENTER, LEFT, CENTER)
        tv.until { it.shows("eine Katze auf f5") }
        assertTrue(tv.texts().toString(), tv.shows("Spieler 1 setzt eine Katze auf f5."))
    }

    @Test
    fun allEightOnTheBoardGraduateOne() {
        table.play("22 14 20 30 0 26 2 16 5 34 32 31 32 35 24 3")
        // The sixteen placements must leave all eight of seat 0's pieces on the board, so seat 0
        // can only graduate. CENTER graduates the focused piece.
        tv.until { it.shows("Alle acht liegen im Feld") }.press(CENTER).until { it.shows("zur Katze") }
        assertTrue(tv.texts().toString(), tv.shows("Spieler 1 befördert den Stein auf"))
    }

    @Test
    fun threeCatsWinThenBothReadyStartANewRound() {
        // A "c" suffix places a cat; this sequence must end with seat 0 holding three cats in a
        // row and winning.
        table.play("0 9 26 15 18 1 12 27 26 27 13c 22 28 0 18c 22 26 7 8c")
        tv.until { it.shows("Zurück ins Menü") }
        assertTrue(tv.shows("Gewonnen"))
        tv.press(CENTER)
        // CENTER on the result is expected to mark seat 0 ready; with seat 1 ready as well, a new
        // round starts and the result goes away.
        table.act(1, "ready")
        tv.until { it.shows("Neue Runde") }
        assertFalse(tv.shows("Zurück ins Menü"))
    }

    @Test
    fun backWithNothingToCloseFinishes() {
        // BACK with no overlay open must finish the activity.
        tv.press(BACK)
        assertTrue(tv.activity.isFinishing)
    }
}
