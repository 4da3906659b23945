package de.zenlavia.boop.tv

import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class LobbyTest {
    @Test
    fun startShowsTheLobby() {
        val tv = Tv().settle()
        assertTrue(tv.texts().toString(), tv.shows("Schnelles Spiel") && tv.shows("Beitreten"))
    }
}
