/*
 * Holds one piece's push; read from JSON, a missing from or to becomes -1.
 */
package de.zenlavia.boop.core

import org.json.JSONObject

/** A piece pushed from [from] to [to]; a [to] of -1 means off the board. */
data class Move(val from: Int, val to: Int) {
    companion object {
        fun from(o: JSONObject) = Move(o.optInt("from", -1), o.optInt("to", -1))
    }
}
