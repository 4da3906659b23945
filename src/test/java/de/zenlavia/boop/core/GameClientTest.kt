/*
 * Tests GameClient against local HTTP servers. Two tests script answers to /join and /stream
 * through serve; the third uses two real clients on the server that standIn starts. The client
 * works in the background on the IO scope, so each check polls with waitFor. stop cancels that
 * scope and shuts the server down after every test, so no stream outlives its test.
 */
package de.zenlavia.boop.core

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import de.zenlavia.boop.tv.standIn
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GameClientTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * join is given this scope; cancelling it in stop is what ends the clients' background work
     * between tests.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private var server: HttpServer? = null

    @After
    fun stop() {
        scope.cancel()
        server?.stop(0)
    }

    /** A small server of the test's own: [handle] answers each request with a status and a body. */
    private fun serve(handle: (HttpExchange, String) -> Pair<Int, String>): String {
        // Port 0 lets the OS pick a free port; the server is kept in the field so that stop can
        // close it.
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also { server = it }
        // HttpServer's default executor serves requests one at a time; a cached pool lets a
        // long-lived stream and a join be handled at the same time.
        s.executor = java.util.concurrent.Executors.newCachedThreadPool()
        s.createContext("/") { ex ->
            val (code, body) = handle(ex, ex.requestBody.readBytes().decodeToString())
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer there is no body, while 0 would mean a chunked body
            // of unknown length.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        s.start()
        // address.port is the port actually bound, not the 0 that was asked for.
        return "http://127.0.0.1:${s.address.port}"
    }

    private fun waitFor(done: () -> Boolean) {
        // Polls every 20 ms for at most 10 s; the final assert checks once more, so a condition
        // that turns true at the last moment still passes.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue("timed out", done())
    }

    @Test
    fun joinTriesTheExplicitRoomOnlyElseTheSavedRoomThenAnyWithTokensPerRoom() {
        val joins = mutableListOf<String>()
        val client = GameClient(context, serve { ex, body ->
            if (ex.requestURI.path != "/join") return@serve 404 to ""
            val o = JSONObject(body)
            val tried = o.getString("room") + "/" + o.getString("token")
            joins += tried
            when (tried) {
                "/" -> 200 to """{"room":"ROOM","token":"t1","seat":0}"""
                "GONE/" -> 200 to """{"room":"GONE","token":"t2","seat":1}"""
                else -> 404 to """{"message":"Kein Raum ${o.getString("room")}."}"""
            }
        })
        // runCatching around runBlocking catches the refusal, so its message can be compared.
        val refused = runCatching { runBlocking { client.join(scope, "WXYZ", "") } }.exceptionOrNull()
        assertEquals("Kein Raum WXYZ.", refused?.message)
        runBlocking { client.join(scope, "", "") }
        runBlocking { client.join(scope, "GONE", "") }
        runCatching { runBlocking { client.join(scope, "ROOM", "") } }
        runBlocking { client.join(scope, "", "") }
        // Expected order of joins: the unknown room WXYZ is tried once and its 404 message reaches
        // the caller. An empty code with nothing saved asks for any room and gets ROOM with t1.
        // Joining GONE saves GONE with t2. The explicit ROOM reuses ROOM's own saved token t1.
        // Finally an empty code tries the saved room GONE with t2 and, when refused, falls back to
        // any room, "/".
        assertEquals(listOf("WXYZ/", "/", "GONE/", "ROOM/t1", "GONE/t2", "/"), joins)
    }

    @Test
    fun streamReconnectsWithAGrowingPauseAndThePickFollowsWhatIsLeft() {
        val opened = mutableListOf<Long>()
        fun state(kitten: Boolean, cat: Boolean) = "event: state\ndata: {\"canKitten\":$kitten,\"canCat\":$cat}\n\n"
        val client = GameClient(context, serve { ex, _ ->
            if (ex.requestURI.path == "/join") return@serve 200 to """{"room":"ROOM","token":"t","seat":0}"""
            // Only stream requests are counted, since joins return earlier.
            opened += System.currentTimeMillis()
            when (opened.size) {
                1 -> 200 to state(true, true)
                // The second connection is refused with 500 and an empty body, so the client has
                // to retry once more.
                2 -> 500 to ""
                else -> 200 to state(true, false) + "event: error\ndata: {\"message\":\"Nicht dran.\"}\n\n" +
                    state(false, true) + state(false, false)
            }
        })
        val picks = mutableListOf<Int>()
        // onState records the client's pick each time a state arrives.
        client.onState = { picks += client.pick.value }
        runBlocking { client.join(scope, "", "") }
        waitFor { picks.size == 1 }
        // The choice is made only after the first state, so the later changes of pick show how it
        // follows the pieces left in hand.
        client.choose(Kind.CAT)
        waitFor { picks.size == 4 }
        // The first state offers both kinds and the pick stays 1. After Kind.CAT is chosen, the
        // third connection's first state leaves only kittens, so the pick falls back to 1. The
        // next state leaves only cats, giving 2. With neither kind in hand the pick stays 2. The
        // error event between the states must set error.
        assertEquals(listOf(1, 1, 2, 2), picks)
        assertEquals("Nicht dran.", client.error.value)
        // At least 1 s passes between the first stream ending and the retry, and at least 2 s
        // between the 500 and the next one, so the pause doubles from one attempt to the next.
        assertTrue(opened[1] - opened[0] >= 1_000 && opened[2] - opened[1] >= 2_000)
    }

    @Test
    fun refusedIntentSetsTheErrorAndAClosedStreamShowsOffline() {
        val base = standIn()
        val first = GameClient(context, base)
        runBlocking { first.join(scope, "", "") }
        // Both clients share one context and so one "boop" preferences file; without clearing it,
        // the second join would reuse the first client's saved room and token and get the same
        // seat.
        context.getSharedPreferences("boop", 0).edit().clear().commit()
        val secondScope = CoroutineScope(Dispatchers.IO)
        val second = GameClient(context, base)
        runBlocking { second.join(secondScope, "", "") }
        waitFor { first.state.value?.online == listOf(true, true) }
        // The second client holds seat 1 and tries to place while seat 0 is to move. This server
        // answers such a refusal as an error event on the stream, and error must pick it up from
        // there.
        second.place(secondScope, 0, Kind.KITTEN)
        waitFor { second.error.value != null }
        assertEquals("Du bist nicht dran.", second.error.value)
        // Cancelling only the second client's scope must close its stream, which the first client
        // then sees as seat 1 going offline.
        secondScope.cancel()
        waitFor { first.state.value?.online == listOf(true, false) }
    }
}
