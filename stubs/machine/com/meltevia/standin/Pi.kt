// STAND-IN, not the real thing: the answers of the fridge's machine controller ("the Pi", HTTP :5000) and of the
// camera Pi (HTTP :8100), computed from each request and the in-memory MachineState. Payment calls go to Gateways.
package com.meltevia.standin

import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers the machine controller's HTTP paths (route) and the camera's (camera) from each request
 * and the shared MachineState, sending any other controller path to Gateways.pi and any other
 * camera path to notFound. Orders come from /checkTrays or /getOrderByAccessCode, and /openDoor
 * needs such an order or the id "refill". /getSale prices the order's cart, or s.taken when set
 * (then cleared), records the sale, marks any access code used and caches the reply in s.sales, so
 * a repeated call returns the same bill. Both devices share update, where /doUpdate clears the
 * available flag and sets a deadline that /isUpdateDone reports as status 2 until it passes.
 */
object Pi {
    fun route(r: Req, s: MachineState): Res = when (r.path) {
        "/ping" -> json(obj("status" to true, "message" to "pong"))
        "/pingIMEI" -> json(obj("status" to true, "data" to obj("imei" to s.imei.uppercase())))
        "/getMachineId" -> json(obj("IMEI" to s.imei, "vendor_phone" to s.data.getString("vendor_phone"), "camera_ip" to MachineStandIn.host))
        "/getCameraIp" -> json(obj("success" to true, "camera_ip" to MachineStandIn.host))
        "/startCam" -> { s.cameraOrder = r["order_id"]; json(obj("status" to true, "order_id" to r["order_id"])) }
        "/stopCam" -> { s.cameraOrder = null; json(obj("status" to true)) }
        "/isUpdateNeeded", "/doUpdate", "/isUpdateDone" -> update("pi", r, s)
        "/getMachineProducts" -> json(obj("success" to true, "message" to "", "product_list" to arr(s.doors.keys.map { door ->
            obj("door_id" to door, "products" to arr(s.trays.values.filter { it.door == door }.map { t ->
                val p = s.products.getValue(t.sku)
                obj("tray_id" to t.id, "sku_id" to t.sku, "name" to p.getString("name"), "image" to s.image(t.sku),
                    "mrp" to p.getDouble("mrp"), "selling_price" to p.getDouble("selling_price"), "offer_price" to p.optDouble("offer_price", 0.0),
                    "quantity" to t.stock, "offer_desc" to p.optString("offer_desc"),
                    "discount" to Math.round((1 - p.getDouble("selling_price") / p.getDouble("mrp")) * 100))
            }))
        })))
        "/getMPIN" -> {
            val u = if (r["imei"] == s.imei && r["mobile"].matches(Regex("\\d{10}"))) s.userOrNew(r["mobile"]) else null
            // a user with an MPIN types it; anyone else gets an OTP "by SMS": both come back as "mpin", compared by the app
            val pinUser = u != null && u.optBoolean("isMpinEnabled") && u.optString("mpin").isNotEmpty()
            if (u == null) json(obj("result" to false, "message" to "Unknown machine or mobile number"))
            else json(obj("result" to true, "mpin" to if (pinUser) u.getString("mpin") else s.newOtp(r["mobile"]),
                "isMpinEnabled" to pinUser, "type" to u.getString("type"), "offers" to u.optJSONArray("offers"),
                "enableAutoOtp" to u.optString("enableAutoOtp"), "isVipEnabled" to u.optBoolean("isVipEnabled"),
                "vipThreshold" to u.optInt("vipThreshold", 200), "isUserDisabled" to u.optBoolean("isUserDisabled")))
        }
        "/mpinOTP" -> if (s.user(r["mobile"]) != null && r["imei"] == s.imei) json(obj("result" to true, "mpin_otp" to s.newOtp(r["mobile"])))
            else json(obj("result" to false, "message" to "Unknown user ${r["mobile"]}"))
        "/setMPIN" -> {
            val u = s.user(r.field("mobile"))
            if (u != null && r.field("mpin").matches(Regex("\\d{4}")) && r["imei"] == s.imei) {
                u.put("mpin", r.field("mpin")).put("isMpinEnabled", true)
                json(obj("result" to true, "message" to "MPIN set"))
            } else json(obj("result" to false, "message" to "MPIN not set"))
        }
        "/getVoiceOtp" -> {
            val u = s.user(r["mobile"])
            if (u?.optBoolean("dnd") == true) json(obj("dnd_status" to "active"))
            else if (u != null) { s.otps.getOrPut(r["mobile"]) { s.newOtp(r["mobile"]) }; json(obj("dnd_status" to "inactive")) }
            else json(obj("dnd_status" to "failed", "message" to "Unknown user"))
        }
        "/checkTrays" -> {
            val u = s.user(r["user_id"])
            if (u == null || u.optBoolean("isUserDisabled")) json(obj("status" to false, "message" to "User not allowed"))
            else json(obj("status" to true, "order_id" to s.newOrder(r["user_id"]).id, "door_size" to "${s.doors.size}",
                "active_payment_gateways" to s.data.getJSONArray("active_payment_gateways"),
                "active_doors" to arr(s.doors.values.filter { it.enabled }.map { it.id })))
        }
        "/getOrderByAccessCode" -> {
            val code = s.data.getJSONArray("access_codes").objects()
                .firstOrNull { it.getString("access_code") == r["access_code"] && r["access_code"] !in s.usedAccessCodes }
            if (code == null || r["imei"] != s.imei) json(obj("status" to false, "msg" to "Invalid access code", "data" to obj()))
            else {
                val o = s.newOrder(code.getString("mobile")).apply { accessCode = r["access_code"] }
                o.cart = s.price(o.user, s.quantities(code.getJSONArray("items")))
                json(obj("status" to true, "msg" to "", "data" to obj("access_code" to r["access_code"], "order_id" to o.id,
                    "mobile" to o.user, "invoice_bill" to rupees(o.cart.sum("sku_total")),
                    "bill_amount" to rupees(o.cart.objects().sumOf { it.getDouble("mrp") * it.getInt("qty") }),
                    "proposed_sku_json" to arr(o.cart.objects().map {
                        obj("name" to it["name"], "sku_id" to it["skuid"], "door_id" to it["door_id"], "tray_id" to it["tray_id"],
                            "purchased_qty" to it["qty"], "selling_price" to it["unit_price"])
                    }))))
            }
        }
        "/updateProposedJson" -> {
            val body = parse(r.body) as? JSONObject
            val o = s.order(body?.optString("orderId"))
            if (o == null || r["imei"] != s.imei) json(obj("res" to false, "message" to "Unknown order"))
            else {
                o.cart = s.price(r["userId"].ifEmpty { o.user }, s.quantities(body!!.optJSONArray("skus") ?: JSONArray()))
                json(obj("orderId" to o.id, "res" to true, "total_amount" to "${o.cart.sum("sku_total")}",
                    "bill_amount" to "${o.cart.objects().sumOf { it.getDouble("mrp") * it.getInt("qty") }}", "skus" to o.cart))
            }
        }
        "/openDoor" -> {
            val d = s.doors[r["door_id"].toIntOrNull()]
            val ok = d != null && d.enabled && (r["order_id"] == "refill" || s.order(r["order_id"]) != null)
            if (ok) { s.openDoor(d!!.id); s.order(r["order_id"])?.status = "door ${d.id} opened" }
            text(if (ok) "True" else "False")
        }
        "/closeDoor" -> text(if (s.doors[r["door_id"].toIntOrNull()]?.open == false) "True" else "False")
        "/isDoorOpen" -> {
            val open = s.doors.values.firstOrNull { it.open }
            json(obj("door_close" to (open == null), "door_id" to (open?.id?.toString() ?: "")))
        }
        "/enableDoor", "/disableDoor" -> {
            val d = s.doors[r["door_id"].toIntOrNull()]
            d?.enabled = r.path == "/enableDoor"
            json(if (d != null) obj("success" to true, "message" to "Door ${d.id} ${if (d.enabled) "enabled" else "disabled"}")
                 else obj("success" to false, "message" to "No door ${r["door_id"]} on this machine"))
        }
        "/getActiveDoors" -> json(obj("success" to true, "active_doors" to arr(s.doors.values.filter { it.enabled }.map { it.id })))
        "/getSale" -> sale(r, s)
        "/sendRefillOtp" -> {
            val agent = s.data.getJSONArray("refill_agents").objects().firstOrNull { it.getString("mobile") == r["mobile"] }
            if (agent == null) json(obj("success" to false, "message" to "${r["mobile"]} is not a refill agent of this machine"))
            else json(obj("success" to true, "otp" to s.newOtp(r["mobile"]).toInt(), "allowed" to agent.optInt("allowed"),
                "door_size" to "${s.doors.size}", "active_doors" to arr(s.doors.values.filter { it.enabled }.map { it.id }),
                "refill_id" to arr(s.refillIds - s.completedRefills), "message" to ""))
        }
        "/startRefill", "/incrementalRefill", "/completeRefill" -> {
            val valid = r["refill_id"] in s.refillIds && r["refill_id"] !in s.completedRefills
            when {
                !valid -> json(obj("success" to false, "status" to false, "message" to "Refill id ${r["refill_id"]} is not open"))
                r.path == "/incrementalRefill" -> json(obj("status" to true))
                r.path == "/startRefill" -> json(obj("success" to true, "tray_mismatches" to arr(s.trays.values.filter { it.stock != it.onTray }.map {
                    obj("tray_id" to it.id, "sku_name" to s.products.getValue(it.sku).getString("name"), "quantity_in_db" to it.stock,
                        "quantity_on_tray" to it.onTray, "sku_id" to it.sku)
                })))
                else -> {
                    // a ticked mismatch row means the agent confirms what the tray holds
                    (parse(r.body) as? JSONArray)?.objects()?.filter { it.optBoolean("check_enabled") }
                        ?.forEach { s.trays[it.optInt("tray_id")]?.stock = it.optInt("quantity_on_tray") }
                    s.completedRefills += r["refill_id"]
                    json(obj("success" to true, "message" to "Refill ${r["refill_id"]} completed"))
                }
            }
        }
        "/refillInventoryCheck" -> json(obj("status" to true, "trays" to arr(s.trays.values.map {
            obj("tray_id" to it.id, "sku_id" to it.sku, "quantity_in_db" to it.stock, "quantity_on_tray" to it.onTray)
        })))
        "/getImageUrl" -> json(obj("success" to "true", "data" to arr(s.products.keys.map { obj("sku_id" to "$it", "image" to s.image(it)) })))
        "/updateSkus" -> json(obj("success" to true, "message" to "${s.products.size} SKUs updated"))
        "/tareTray" -> {
            val t = s.trays[r["tray_id"].toIntOrNull()]
            t?.offset = 0.0
            json(if (t != null) obj("status" to true, "tray_id" to t.id) else obj("status" to false, "message" to "No tray ${r["tray_id"]}"))
        }
        "/tare" -> { s.trays.values.forEach { it.offset = 0.0 }; json(obj("status" to true, "trays" to s.trays.size)) }
        "/calibrate" -> {
            val ok = s.trays.containsKey(r["tray_no"].toIntOrNull()) && (r["weight"].toDoubleOrNull() ?: 0.0) > 0
            json(obj("status" to ok, "tray_no" to r["tray_no"], "weight" to r["weight"]))
        }
        "/getTrayWeight" -> s.trays[r["tray_id"].toIntOrNull()]?.let { json(obj("success" to true, "tray_id" to it.id, "weight" to s.weight(it))) }
            ?: json(obj("success" to false, "message" to "No tray ${r["tray_id"]}"))
        "/getActiveWeights" -> {
            val door = r["door_id"].toIntOrNull()
            if (!s.doors.containsKey(door)) json(obj("success" to false, "message" to "No door ${r["door_id"]}"))
            else json(obj("success" to true, "door_id" to door, "weights" to arr(s.trays.values.filter { it.door == door }
                .map { obj("tray_id" to it.id, "sku_id" to it.sku, "weight" to s.weight(it)) })))
        }
        else -> Gateways.pi(r, s)
    }

    /** the camera Pi on :8100 */
    fun camera(r: Req, s: MachineState): Res = when (r.path) {
        "/ping" -> json(obj("status" to true, "message" to "pong"))
        "/isUpdateNeeded", "/doUpdate", "/isUpdateDone" -> update("camera", r, s)
        else -> notFound(r)
    }

    private fun update(dev: String, r: Req, s: MachineState): Res {
        val available = if (dev == "pi") s.piUpdateAvailable else s.cameraUpdateAvailable
        val running = (s.updateUntil[dev] ?: 0) > System.currentTimeMillis()
        return when (r.path) {
            "/isUpdateNeeded" ->
                json(obj("status" to if (available) 1 else 0, "message" to if (available) "A new $dev version is available" else "The $dev is up to date"))
            "/doUpdate" -> if (!available) json(obj("status" to "false", "message" to "No update available for the $dev")) else {
                s.updateUntil[dev] = System.currentTimeMillis() + s.updateMs
                if (dev == "pi") s.piUpdateAvailable = false else s.cameraUpdateAvailable = false
                json(obj("status" to "true", "message" to "Updating the $dev"))
            }
            else -> json(obj("status" to if (running) 2 else 0, "message" to if (running) "Updating the $dev" else "The $dev is up to date"))
        }
    }

    private fun sale(r: Req, s: MachineState): Res {
        val o = s.order(r.field("order_id")) ?: return json(obj("res" to "False", "message" to "Unknown order"))
        s.sales[o.id]?.let { return json(it) }
        val cart = if (o.cart.length() > 0) o.cart
            else (parse(r.field("proposed_sku_json")) as? JSONObject)?.optJSONArray("skus") ?: JSONArray()
        val lines = s.price(o.user, s.taken ?: s.quantities(cart))
        s.taken = null
        s.sell(o.user, lines)
        o.accessCode?.let { s.usedAccessCodes += it }
        o.status = "billed"
        val sale = obj("res" to if (lines.length() > 0) "True" else "False", "orderId" to o.id, "total_amount" to lines.sum("sku_total"),
            "bill_amount" to lines.objects().sumOf { it.getDouble("mrp") * it.getInt("qty") }, "skus" to lines)
        s.sales[o.id] = sale
        return json(sale)
    }
}
