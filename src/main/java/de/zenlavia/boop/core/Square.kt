/*
 * Models one board cell's owner and kind, parsed from JSON; a missing owner becomes -1.
 */
package de.zenlavia.boop.core

import org.json.JSONObject

data class Square(val owner: Int, val kind: Int) {
    val empty: Boolean get() = kind == Kind.EMPTY
    companion object {
        val NONE = Square(-1, Kind.EMPTY)
        fun from(o: JSONObject) = Square(o.optInt("owner", -1), o.optInt("kind"))
    }
}
