// STAND-IN, not the real thing: small JSON and HTTP helpers of the machine stand-in (MachineStandIn), which plays the
// fridge's machine controller, camera Pi and backends for tests.
package com.meltevia.standin

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

fun obj(vararg kv: Pair<String, Any?>): JSONObject = JSONObject().apply { kv.forEach { put(it.first, it.second ?: JSONObject.NULL) } }
fun arr(items: Iterable<Any?>): JSONArray = JSONArray().apply { items.forEach { put(it) } }
fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }
fun JSONArray.sum(key: String): Double = objects().sumOf { it.optDouble(key, 0.0) }
fun parse(s: String): Any? = try { JSONTokener(s).nextValue() } catch (e: Exception) { null }

/** One request to the stand-in: query values decoded, body as text. */
class Req(val method: String, val host: String, val path: String, val q: Map<String, String>, val body: String) {
    operator fun get(key: String) = q[key] ?: ""
    /** a field of the JSON body; the app sends objects and also arrays of one-key objects ([{"orderId":..},{"mobile":..}]) */
    fun field(key: String): String = when (val j = parse(body)) {
        is JSONObject -> j.optString(key)
        is JSONArray -> j.objects().firstOrNull { it.has(key) }?.optString(key) ?: ""
        else -> ""
    }
}

class Res(val code: Int, val type: String, val bytes: ByteArray)

fun json(o: Any, code: Int = 200) = Res(code, "application/json; charset=utf-8", o.toString().toByteArray())
fun text(s: String, code: Int = 200) = Res(code, "text/plain; charset=utf-8", s.toByteArray())
fun notFound(r: Req) = json(obj("success" to false, "status" to false, "message" to "no ${r.method} ${r.path} on this stand-in"), 404)
/** money as whole rupees in text, the form the billing screens parse with toInt() */
fun rupees(d: Double) = Math.round(d).toString()
