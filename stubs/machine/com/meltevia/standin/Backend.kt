// STAND-IN, not the real thing: the fixed https backends the app names (pre-prod-api.shop.example,
// pre-prod-api.store.example, preprod-api.example, pre-prod-api.vendor.example, shop.example, static.example), served
// by MachineStandIn on :443 from the in-memory MachineState: banners, user amounts, app upgrade and its APK, log upload,
// status capture, images. Gateway paths go to Gateways.
package com.meltevia.standin

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

object Backend {
    fun route(r: Req, s: MachineState): Res = Gateways.https(r, s) ?: when (r.host + r.path) {
        "shop.example/tm/promo/banner" ->
            json(if (r["imei"] == s.imei && r["page"] == "HOME") s.data.optJSONObject("banners") ?: obj() else obj())
        "preprod-api.example/user/getPendingAmt" -> {
            val u = if (r.field("mobile").matches(Regex("\\d{10}"))) s.userOrNew(r.field("mobile")) else null
            if (u == null || r.field("imei") != s.imei) json(obj("status" to false, "message" to "Unknown user or machine"))
            else json(obj("status" to true, "user_pending_amt" to "${u.optDouble("pending_amt", 0.0)}",
                "user_preauth_amt" to "${u.optDouble("preauth_amt", 0.0)}"))
        }
        "pre-prod-api.shop.example/machine/setAppVersion" -> { s.appVersionReported = r["ver"]; json(obj("success" to (r["imei"] == s.imei))) }
        "pre-prod-api.shop.example/machine/getAppUpgrade" -> {
            val apk = s.data.optJSONObject("app_upgrade")?.optString("apk_name") ?: "app.apk"
            if (r["imei"] != s.imei || s.appUpgradeVersion <= 0) json(obj("success" to "false", "message" to "No upgrade available"))
            else json(obj("success" to "true", "data" to obj("update_version" to "${s.appUpgradeVersion}",
                "upgrade_link" to "https://static.example/apk/$apk", "apk_name" to apk)))
        }
        "pre-prod-api.shop.example/status/capture", "pre-prod-api.store.example/status/capture" -> {
            if (r.method == "POST") s.uploads += r.body
            text(if (r["imei"] == s.imei) "True" else "False")
        }
        "pre-prod-api.vendor.example/machine/logsync" -> {
            s.uploads += r.body
            json(obj("success" to (r.field("imei") == s.imei)))
        }
        else -> when {
            r.host == "static.example" && r.path.startsWith("/img/") -> Res(200, "image/png", png(r.path))
            r.host == "static.example" && r.path.startsWith("/apk/") -> Res(200, "application/vnd.android.package-archive", apk(r.path))
            // the update scripts the machine fetches: text only, the stand-in never runs them
            r.host == "static.example" && r.path.endsWith(".sh") -> text("#!/bin/sh\n# stand-in update script (never run)\nexit 0\n")
            else -> notFound(r)
        }
    }

    /** a plain coloured picture, its colour taken from the name */
    private fun png(name: String): ByteArray {
        val img = BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color(name.hashCode() and 0xFFFFFF); fillRect(0, 0, 200, 200); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    /** a small zip standing in for the upgrade APK (it says what it is; nothing installs it for real) */
    private fun apk(name: String): ByteArray = ByteArrayOutputStream().also { b ->
        ZipOutputStream(b).use { it.putNextEntry(ZipEntry("README.txt")); it.write("stand-in APK $name\n".toByteArray()) }
    }.toByteArray()
}
