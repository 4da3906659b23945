/*
 * Joins a game room through Api, remembers the room and its per-room token in shared preferences,
 * and then keeps an event stream open. Each board state and error message from the stream is
 * published through StateFlows. Player actions are JSON objects built by small lambdas and sent
 * with the current room and token. Room and token start empty, so join has to succeed before
 * streaming or sending is useful. The chosen piece kind is adjusted whenever a new state makes it
 * unplaceable.
 */
package de.zenlavia.boop.core

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Hält den Kontakt zum Spiel: Aus dem Strom kommt eine komplette Brettlage,
 * die App verschickt nur Absichten.
 */
class GameClient(
    context: Context,
    private val base: String,
) {
    private val api = Api(base)
    private val prefs = context.getSharedPreferences("boop", Context.MODE_PRIVATE)

    private val _state = MutableStateFlow<GameState?>(null)
    val state: StateFlow<GameState?> = _state

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected

    /** Gewählte Figur: 1 Kätzchen, 2 Katze. */
    private val _pick = MutableStateFlow(Kind.KITTEN)
    val pick: StateFlow<Int> = _pick

    /** Wird bei jeder neuen Brettlage aufgerufen. */
    var onState: ((GameState) -> Unit)? = null

    /**
     * Both stay empty until a join succeeds, and every later stream or action call uses the values
     * from the latest successful join.
     */
    private var room = ""
    private var token = ""

    val savedRoom: String?
        get() = prefs.getString("room", null)

    fun choose(kind: Int) {
        _pick.value = kind
    }

    /**
     * Tritt [wantedRoom] bei; ist er leer, zuerst dem zuletzt gespeicherten
     * Raum, sonst ohne Raumangabe.
     */
    suspend fun join(
        scope: CoroutineScope,
        wantedRoom: String,
        name: String,
    ) {
        // Example: with wantedRoom "" and a saved room "r1", the list is r1 with its stored token,
        // then an empty room with an empty token. A non-empty wantedRoom is the only candidate.
        val mine = prefs.getString("room", "") ?: ""
        val candidates: List<Pair<String, String>> =
            buildList {
                if (wantedRoom.isNotEmpty()) {
                    add(wantedRoom to tokenFor(wantedRoom))
                } else {
                    if (mine.isNotEmpty()) add(mine to tokenFor(mine))
                    add("" to "")
                }
            }
        // Only the last failure is rethrown. Earlier failures are just logged.
        var lastError: Exception? = null
        for ((r, tok) in candidates) {
            try {
                val seat = api.join(r, tok, name)
                room = seat.room
                token = seat.token
                // The token is keyed by room, so joining another room does not overwrite the token
                // of a previous one.
                prefs.edit()
                    .putString("room", seat.room)
                    .putString("token_${seat.room}", seat.token)
                    .apply()
                Log.i(TAG, "Platz ${seat.seat} in Raum ${seat.room}")
                listen(scope)
                return
            } catch (e: Exception) {
                lastError = e
                Log.w(TAG, "Beitritt misslungen: ${e.message}")
            }
        }
        throw lastError ?: IllegalStateException("Beitreten fehlgeschlagen")
    }

    /**
     * An empty room never looks up a stored token.
     */
    private fun tokenFor(room: String): String =
        if (room.isEmpty()) "" else prefs.getString("token_$room", "") ?: ""

    /** Hält den Strom offen und verbindet mit wachsender Pause neu. */
    private fun listen(scope: CoroutineScope): Job = scope.launch {
        var backoff = 1_000L
        Log.i(TAG, "Strom startet für Raum $room")
        while (true) {
            try {
                // This is set before the stream call starts, so true means a connection attempt is
                // running, not that data has arrived.
                _connected.value = true
                // Every received event resets the pause to 1 s, whatever its type.
                api.stream(room, token) { event, data ->
                    backoff = 1_000L
                    onEvent(event, data)
                }
                Log.i(TAG, "Strom beendet, neuer Versuch")
            } catch (e: Exception) {
                Log.w(TAG, "Strom abgerissen: ${e.message}")
            }
            _connected.value = false
            delay(backoff)
            // Pause doubles per attempt up to 15 s: 1, 2, 4, 8, 15, 15 s…, and starts again at 1 s
            // once an event arrives. The loop only ends when the scope is cancelled, which delay
            // honours.
            backoff = minOf(backoff * 2, 15_000)
        }
    }

    private fun onEvent(event: String, data: String) {
        // Other event names are ignored. If the error payload cannot be parsed, the error becomes
        // null.
        when (event) {
            "state" -> applyState(GameState.from(JSONObject(data)))
            "error" -> _error.value = runCatching { JSONObject(data).optString("message") }.getOrNull()
        }
    }

    private fun applyState(next: GameState) {
        // Wahl nachziehen, wenn die gewählte Figur nicht mehr gesetzt werden kann.
        if (_pick.value == Kind.CAT && !next.canCat && next.canKitten) _pick.value = Kind.KITTEN
        // Example: pick CAT with canCat false and canKitten true switches to KITTEN, and this
        // second check then keeps it. If neither kind is placeable, the pick stays unchanged.
        if (_pick.value == Kind.KITTEN && !next.canKitten && next.canCat) _pick.value = Kind.CAT
        // The callback runs before the flow updates, so inside it state.value still holds the
        // previous board.
        onState?.invoke(next)
        _state.value = next
    }

    fun place(scope: CoroutineScope, at: Int, kind: Int) = send(scope) { json ->
        json.put("type", "place")
        json.put("at", at)
        json.put("kind", kind)
    }

    fun graduate(scope: CoroutineScope, at: Int) = send(scope) { json ->
        json.put("type", "graduate")
        json.put("at", at)
    }

    fun ready(scope: CoroutineScope) = send(scope) { json -> json.put("type", "ready") }

    private fun send(scope: CoroutineScope, build: (JSONObject) -> Unit) {
        // This returns without waiting for the action; its outcome only shows up through later
        // stream events.
        _error.value = null
        scope.launch { api.action(room, token, build) }
    }

    fun clearError() {
        _error.value = null
    }

    companion object {
        private const val TAG = "BoopClient"
    }
}
