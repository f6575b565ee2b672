// STAND-IN, not the real thing: the in-memory state of the made-up fridge that MachineStandIn serves (doors, trays on
// load cells, products, users, orders, refills, updates), loaded from stubs/machine/machine.json. Test code reads and
// changes it through the public members below.
package com.meltevia.standin

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Collections
import kotlin.random.Random

class Door(val id: Int, var enabled: Boolean) {
    /** the door is open while the clock is before this time (System.currentTimeMillis) */
    var openUntil = 0L
    val open get() = System.currentTimeMillis() < openUntil
}

class Tray(val id: Int, val door: Int, var sku: Int, var stock: Int, var offset: Double) {
    /** items the load cell sees on the tray; equals the stock unless a test (or a refill agent) changes it */
    var onTray = stock
}

class Order(val id: String, val user: String) {
    /** the lines of the proposed cart (as answered by /updateProposedJson or made from an access code) */
    var cart = JSONArray()
    var gateway = ""
    var amount = 0.0
    /** money the gateway reports collected for this order (stays 0 while gateways answer unpaid) */
    var collected = 0.0
    var status = "created"
    var accessCode: String? = null
}

class MachineState(val data: JSONObject) {
    val imei: String = data.getString("imei")
    val doors = data.getJSONArray("doors").objects().map { Door(it.getInt("door_id"), it.optBoolean("enabled", true)) }
        .associateBy { it.id }.toSortedMap()
    val products = data.getJSONArray("products").objects().associateBy { it.getInt("sku_id") }
    val trays = data.getJSONArray("trays").objects().map {
        Tray(it.getInt("tray_id"), it.getInt("door_id"), it.getInt("sku_id"), it.getInt("stock"), it.optDouble("offset", 0.0))
    }.associateBy { it.id }.toSortedMap()
    val users = data.getJSONArray("users").objects().associateBy { it.getString("mobile") }.toMutableMap()
    val refillIds = data.getJSONArray("refill_ids").strings().toMutableList()
    val completedRefills = mutableListOf<String>()

    /** Billing switch: false (the default) makes every payment gateway answer unpaid. Only test code sets it. */
    @Volatile var gatewaysPay = false
    /** SSH update commands (updatePI.sh, updateCameraPI.sh) end with exit status 1 when true */
    @Volatile var sshUpdateFails = false
    /** a door reports closed this long after it opened */
    @Volatile var doorCloseMs = 2000L
    /** a /doUpdate keeps /isUpdateDone "in progress" this long */
    @Volatile var updateMs = 3000L
    @Volatile var piUpdateAvailable = data.optBoolean("pi_update_available")
    @Volatile var cameraUpdateAvailable = data.optBoolean("camera_update_available")
    /** app version offered by getAppUpgrade (0 = none) */
    @Volatile var appUpgradeVersion = data.optJSONObject("app_upgrade")?.optInt("update_version") ?: 0
    /** what the customer takes at the next /getSale, tray_id to quantity; null = exactly the proposed cart */
    @Volatile var taken: Map<Int, Int>? = null

    /** last OTP generated per phone number (login, MPIN reset, refill, LazyPay/Paytm wallet) */
    val otps: MutableMap<String, String> = Collections.synchronizedMap(HashMap())
    val orders: MutableMap<String, Order> = Collections.synchronizedMap(LinkedHashMap())
    val sales: MutableMap<String, JSONObject> = Collections.synchronizedMap(LinkedHashMap())
    val usedAccessCodes: MutableList<String> = Collections.synchronizedList(ArrayList())
    /** every request seen, as "METHOD host/path?query" */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())
    /** bodies posted to logsync, status capture and payment reports */
    val uploads: MutableList<String> = Collections.synchronizedList(ArrayList())
    val sshCommands: MutableList<String> = Collections.synchronizedList(ArrayList())
    var cameraOrder: String? = null
    var appVersionReported = ""
    /** end of a running update per device ("pi", "camera"); absent = none started */
    val updateUntil: MutableMap<String, Long> = Collections.synchronizedMap(HashMap())
    private var seq = 0

    fun openDoor(id: Int) { doors[id]?.openUntil = System.currentTimeMillis() + doorCloseMs }
    fun closeDoor(id: Int) { doors[id]?.openUntil = 0 }
    fun isDoorOpen(id: Int) = doors[id]?.open == true
    /** puts items on a tray (refill agent) or takes them off, as the load cell will see it */
    fun setOnTray(trayId: Int, qty: Int) { trays[trayId]?.onTray = qty }
    fun weight(t: Tray) = t.offset + t.onTray * products[t.sku]!!.getDouble("unit_weight")

    fun user(mobile: String): JSONObject? = users[mobile]
    /** a phone number the machine has never seen becomes a new user with the data file's "new_user" settings */
    fun userOrNew(mobile: String): JSONObject =
        users.getOrPut(mobile) { JSONObject(data.getJSONObject("new_user").toString()).put("mobile", mobile) }
    fun newOtp(mobile: String) = Random.nextInt(1000, 10000).toString().also { otps[mobile] = it }

    @Synchronized fun newOrder(user: String): Order {
        val o = Order(imei.takeLast(4) + System.currentTimeMillis() + (++seq % 100), user)
        orders[o.id] = o
        return o
    }
    fun order(id: String?): Order? = if (id == null) null else orders[id]

    fun image(sku: Int) = "https://static.example/img/sku$sku.png"

    /**
     * Prices what is wanted (tray_id to quantity) for a user: at most the tray's stock; the user's offer on a SKU sells
     * up to allowed_qty at offer_price on its own line, the rest at selling_price.
     */
    fun price(user: String, want: Map<Int, Int>): JSONArray {
        val lines = JSONArray()
        for ((trayId, wanted) in want) {
            val t = trays[trayId] ?: continue
            val p = products[t.sku] ?: continue
            val qty = minOf(wanted, t.stock)
            if (qty <= 0) continue
            val offer = users[user]?.optJSONArray("offers")?.objects()?.firstOrNull { it.optString("sku_id") == "${t.sku}" }
            val offerQty = if (offer != null && p.optDouble("offer_price") > 0) minOf(qty, offer.optInt("allowed_qty")) else 0
            if (offerQty > 0) lines.put(line(t, p, offerQty, p.getDouble("offer_price"), offer!!.optString("offer_desc")))
            if (qty > offerQty) lines.put(line(t, p, qty - offerQty, p.getDouble("selling_price"), p.optString("offer_desc")))
        }
        return lines
    }

    private fun line(t: Tray, p: JSONObject, qty: Int, unit: Double, desc: String) = obj(
        "skuid" to t.sku, "name" to p.getString("name"), "sku_total" to qty * unit, "unit_price" to unit, "qty" to qty,
        "mrp" to p.getDouble("mrp"), "image_url" to image(t.sku), "door_id" to t.door, "tray_id" to t.id, "offer_desc" to desc)

    /** tray_id to quantity of cart lines (lines carry tray_id, or skuid + door_id) */
    fun quantities(lines: JSONArray): Map<Int, Int> {
        val q = LinkedHashMap<Int, Int>()
        for (l in lines.objects()) {
            val sku = l.optInt("skuid", l.optInt("sku_id"))
            val tray = trays[l.optInt("tray_id")]?.id
                ?: trays.values.firstOrNull { it.sku == sku && (l.optInt("door_id") == 0 || it.door == l.optInt("door_id")) }?.id ?: continue
            q[tray] = (q[tray] ?: 0) + l.optInt("qty", l.optInt("purchased_qty"))
        }
        return q
    }

    /** what a sale did to the machine: stock leaves the trays and used offers shrink */
    fun sell(user: String, lines: JSONArray) {
        for (l in lines.objects()) {
            trays[l.getInt("tray_id")]?.let { it.stock -= l.getInt("qty"); it.onTray = maxOf(0, it.onTray - l.getInt("qty")) }
            val offer = users[user]?.optJSONArray("offers")?.objects()?.firstOrNull { it.optString("sku_id") == l.optString("skuid") }
            if (offer != null && l.getDouble("unit_price") == products[l.getInt("skuid")]?.optDouble("offer_price"))
                offer.put("allowed_qty", maxOf(0, offer.optInt("allowed_qty") - l.getInt("qty")))
        }
    }

    companion object {
        fun dataFile() = File(System.getProperty("standin.data") ?: "stubs/machine/machine.json")
        fun load(file: File = dataFile()) = MachineState(JSONObject(file.readText()))
    }
}
