package de.zenlavia.boop.tv

import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.lifecycle.lifecycleScope
import de.zenlavia.boop.core.Art
import de.zenlavia.boop.core.GameClient
import de.zenlavia.boop.core.Ink
import de.zenlavia.boop.core.Server
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Native TV client. The screen flow — lobby → table → end overlay — lives in [AppState]; Compose only
 * renders it. The D-pad is handled via raw onKeyDown and passed on to [AppState].
 */
class MainActivity : ComponentActivity() {

    private lateinit var app: AppState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // A launch may point the app at another server with the string extra "server".
        val base = intent.getStringExtra("server") ?: Server.BASE
        val client = GameClient(this, base)
        val art = Art(base)
        app = AppState(client, lifecycleScope)
        // Each state update from the client goes to track before Compose sees it through
        // client.state.
        client.onState = { app.track(it) }
        lifecycleScope.launch { art.loadAll() }   // load board and piece art concurrently

        setContent {
            val scope = rememberCoroutineScope()
            val game by client.state.collectAsState()
            val pick by client.pick.collectAsState()
            val images by art.images.collectAsState()

            // This runs again on every emission of images, so the ready flag follows art.complete
            // as loading progresses.
            LaunchedEffect(images) { app.artReady = art.complete }
            LaunchedEffect(game) { app.refresh(game) }
            // Once the game is over, wait a short beat for the reveal to land, then bring up the end overlay.
            LaunchedEffect(game?.over) { if (game?.over == true) { delay(1200); app.showResult() } }

            // pre-fill a saved four-character room code, then wire up joining
            LaunchedEffect(Unit) {
                // Only a saved code of exactly four characters is pre-filled; any other length is
                // ignored.
                val saved = client.savedRoom?.takeIf { it.length == 4 }
                if (saved != null) app.code = saved.toCharArray()
                app.onJoin { code ->
                    if (!app.joining) {
                        app.joining = true; app.joinError = null
                        scope.launch {
                            runCatching { client.join(scope, code, "") }
                                .onSuccess { app.enterGame() }
                                .onFailure { app.joinError = it.message ?: "Beitreten fehlgeschlagen" }
                            // This is reset after both success and failure, so the next join
                            // attempt is always possible.
                            app.joining = false
                        }
                    }
                }
            }

            Box(
                modifier = Modifier.fillMaxSize().background(Brush.linearGradient(listOf(Ink.felt, Ink.feltDeep))),
                contentAlignment = Alignment.Center,
            ) {
                when {
                    // game is a delegated property, so it can't be smart-cast after the null check
                    // and needs !!. The table shows only when the app has entered a game and a
                    // state exists; otherwise the lobby shows.
                    app.inGame && game != null -> TableScreen(game!!, images, app, pick)
                    else -> LobbyScreen(app)
                }
                // App-level overlays.
                when (app.overlay) {
                    Overlay.RULES -> RulesOverlay()
                    Overlay.LOG -> LogOverlay(game?.log ?: emptyList())
                    // If no game state exists, the result overlay draws nothing.
                    Overlay.RESULT -> game?.let { ResultOverlay(it) }
                    Overlay.NONE -> {}
                }
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is offered to the app state first; the system handles it only when the app doesn't.
        if (keyCode == KeyEvent.KEYCODE_BACK) return if (app.onBack()) true else super.onKeyDown(keyCode, event)
        // Other keys also go to the app state first; unhandled ones fall through to the system.
        return if (app.onKey(keyCode)) true else super.onKeyDown(keyCode, event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemBars()   // re-hide the system bars when focus returns
    }

    private fun hideSystemBars() {
        // insetsController exists from API 30; older versions use the deprecated visibility flags.
        if (Build.VERSION.SDK_INT >= 30) {
            window.insetsController?.hide(WindowInsets.Type.systemBars())
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            )
        }
    }

    companion object { const val SERVER = "https://cardgame.example" }
}
