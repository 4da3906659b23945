/*
 * Wraps the game server's HTTP endpoints. join posts a room, token and name and turns the JSON
 * answer into a Seat. stream keeps a GET to /stream open and reads it as server-sent events.
 * action posts an intent and ignores the reply. join and action both go through post, which turns
 * any status of 400 or more into an IOException carrying the server's message. stream and action
 * need the room and token that a successful join returns, so join must come first.
 */
package de.zenlavia.boop.core

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The seat a join gave: the room, its token and the seat index. */
data class Seat(val room: String, val token: String, val seat: Int)

/**
 * The server's HTTP side: join, the event stream and intents. All I/O runs on Dispatchers.IO.
 */
class Api(private val base: String) {

    /** Throws with the server's message when it refuses the seat. */
    suspend fun join(room: String, token: String, name: String): Seat = withContext(Dispatchers.IO) {
        val body = JSONObject().put("room", room).put("token", token).put("name", name)
        // post has already thrown on a refusal, so this parses only a success body; a reply that
        // lacks room, token or seat throws a JSONException from getString or getInt.
        val o = JSONObject(post("join", body))
        Seat(o.getString("room"), o.getString("token"), o.getInt("seat"))
    }

    /**
     * Calls [onEvent] per event; returns when the server closes the stream, throws when it breaks
     * or, at its next line, when the caller is cancelled.
     */
    suspend fun stream(room: String, token: String, onEvent: (String, String) -> Unit) = withContext(Dispatchers.IO) {
        // Both values are URL-encoded, so an & or = inside a room or token cannot split the query
        // into extra parameters.
        val query = "room=${enc(room)}&token=${enc(token)}"
        val c = URL("$base/stream?$query").openConnection() as HttpURLConnection
        try {
            // The status is checked before inputStream is touched, so a refused stream fails with
            // this message rather than with HttpURLConnection's own error for an error status.
            if (c.responseCode != 200) throw IOException("Strom: HTTP ${c.responseCode}")
            var event = "message"
            val data = StringBuilder()
            // Lines collect into one event until a blank line: "event: state", then "data: {…}",
            // then "" calls onEvent("state", "{…}"). After each blank line the event name falls
            // back to "message". A block with no data is dropped. Several data lines are joined
            // with nothing between them. Lines that match no branch, such as ": ping", are
            // skipped.
            c.inputStream.bufferedReader().forEachLine { line ->
                ensureActive()
                when {
                    line.isEmpty() -> {
                        if (data.isNotEmpty()) onEvent(event, data.toString())
                        event = "message"; data.clear()
                    }
                    // substring(6) cuts off "event:" and trim drops the optional space, so "event:
                    // state" gives "state".
                    line.startsWith("event:") -> event = line.substring(6).trim()
                    line.startsWith("data:") -> data.append(line.substring(5).trimStart())
                }
            }
        } finally {
            // The finally block releases the connection also when onEvent throws or the coroutine
            // is cancelled in the middle of the stream.
            c.disconnect()
        }
    }

    /** Sends an intent; a refusal comes on the stream, a failed connection is only logged. */
    suspend fun action(room: String, token: String, build: (JSONObject) -> Unit) = withContext(Dispatchers.IO) {
        // build receives a body that already holds room and token and adds the intent's own
        // fields; the tests add type, at and kind.
        val body = JSONObject().put("room", room).put("token", token).also(build)
        try {
            post("action", body)
        } catch (e: IOException) {
            Log.w("BoopApi", "Absicht nicht gesendet: ${e.message}")
        }
    }

    /**
     * Sends body as JSON and returns the response text when the status is below 400; otherwise it
     * throws an IOException.
     */
    private fun post(path: String, body: JSONObject): String {
        val c = URL("$base/$path").openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            // use closes the output stream once the body is written; reading responseCode on the
            // next line then waits for the server's answer.
            c.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = c.responseCode
            // Error statuses are read from errorStream, which can be null when there is no body; a
            // missing stream gives "".
            val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
            if (code >= 400) {
                // The message comes from the server's JSON "message" field; a body without one,
                // such as an HTML page sent with status 502, gives "HTTP 502".
                throw IOException(runCatching { JSONObject(text).getString("message") }.getOrDefault("HTTP $code"))
            }
            return text
        } finally {
            c.disconnect()
        }
    }

    /**
     * Form encoding, so a space becomes + and non-ASCII characters become percent-escaped UTF-8
     * bytes.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
