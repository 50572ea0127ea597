/*
 * Holds one saved infrared device and its buttons, and converts it to and from a JSON object whose
 * keys "cat" and "acs" stand for category and AC state; each button goes through IrButton's own
 * JSON methods.
 */
package com.elnolin.esp32robot

import org.json.JSONArray
import org.json.JSONObject

data class IrDevice(
    val id: String,
    val name: String,
    val category: String,
    val brand: String,
    val model: String,
    val buttons: List<IrButton>,
    val ac: String = "",
    val acState: String = ""
) {
    /**
     * Keys must match those read in fromJson, or a reloaded device gets empty fields.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("cat", category)
        .put("brand", brand).put("model", model)
        .put("buttons", JSONArray().also { arr -> buttons.forEach { arr.put(it.toJson()) } })
        .put("ac", ac)
        .put("acs", acState)

    companion object {
        fun fromJson(o: JSONObject): IrDevice {
            // A missing buttons array gives a device with no buttons instead of failing.
            val arr = o.optJSONArray("buttons") ?: JSONArray()
            // Missing string keys become empty strings.
            return IrDevice(
                id          = o.optString("id"),
                name        = o.optString("name"),
                category    = o.optString("cat"),
                brand       = o.optString("brand"),
                model       = o.optString("model"),
                buttons     = (0 until arr.length()).map { IrButton.fromJson(arr.getJSONObject(it)) },
                ac          = o.optString("ac"),
                acState     = o.optString("acs")
            )
        }
    }
}
