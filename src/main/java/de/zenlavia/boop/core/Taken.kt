/*
 * Reads at, owner and kind from JSON; a missing at or owner yields -1.
 */
package de.zenlavia.boop.core

import org.json.JSONObject

data class Taken(val at: Int, val owner: Int, val kind: Int) {
    companion object {
        fun from(o: JSONObject) = Taken(o.optInt("at", -1), o.optInt("owner", -1), o.optInt("kind"))
    }
}
