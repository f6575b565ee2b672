// STAND-IN, not the real thing: one program playing everything outside the app for tests and the start command, on
// loopback only: the fridge's machine controller ("the Pi", HTTP :5000), the camera Pi (HTTP :8100), the fixed https
// backends and payment gateways (:443, certificate from -Dstandin.keystore) and the machines' SSH (:22, runs no
// command). Its state is in memory (MachineState, from stubs/machine/machine.json or -Dstandin.data).
//   MachineStandIn.start()  (idempotent; binds -Dstandin.host, default 127.0.0.1)   MachineStandIn.stop()
//   MachineStandIn.state    (doors, trays, users, orders, otps, gatewaysPay, ...)   MachineStandIn.reset()
package com.meltevia.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.command.Command
import org.apache.sshd.server.command.CommandFactory
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object MachineStandIn {
    @JvmStatic @Volatile var state = MachineState.load()
        private set
    @JvmStatic @Volatile var host = "127.0.0.1"
        private set
    private val stoppers = mutableListOf<() -> Unit>()
    private var owner: Thread? = null
    private const val OWNER = "machine-standin-owner"

    /** Starts every server once (later calls do nothing), bound to [bindHost], which must be a loopback address. */
    @JvmStatic @JvmOverloads @Synchronized
    fun start(bindHost: String = System.getProperty("standin.host") ?: "127.0.0.1") {
        if (stoppers.isNotEmpty()) return
        require(InetAddress.getByName(bindHost).isLoopbackAddress) { "the stand-in serves on loopback only, not $bindHost" }
        host = bindHost
        // a copy of this class in another Robolectric sandbox (another class loader) may hold the ports: ask it to stop
        Thread.getAllStackTraces().keys.filter { it.name == OWNER }.forEach { it.interrupt(); it.join(5000) }
        try { servers() } catch (e: Exception) { stop(); throw e }
    }

    private fun servers() {
        val pool = Executors.newCachedThreadPool { Thread(it, "machine-standin").apply { isDaemon = true } }
        stoppers += { pool.shutdownNow() }
        http(HttpServer.create(InetSocketAddress(host, 5000), 64), pool) { Pi.route(it, state) }
        http(HttpServer.create(InetSocketAddress(host, 8100), 64), pool) { Pi.camera(it, state) }
        System.getProperty("standin.keystore")?.takeIf { File(it).exists() }?.let { store ->
            val pass = "changeit".toCharArray()
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            keys.init(KeyStore.getInstance("JKS").apply { File(store).inputStream().use { load(it, pass) } }, pass)
            val ssl = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
            val https = HttpsServer.create(InetSocketAddress(host, 443), 64).apply { httpsConfigurator = HttpsConfigurator(ssl) }
            http(https, pool) { Backend.route(it, state) }
        } ?: System.err.println("machine stand-in: no -Dstandin.keystore, so no https backends")
        ssh()
        owner = Thread({
            try { Thread.sleep(Long.MAX_VALUE) } catch (e: InterruptedException) { synchronized(this) { if (owner === Thread.currentThread()) stop() } }
        }, OWNER).apply { isDaemon = true; start() }
    }

    @JvmStatic @Synchronized
    fun stop() {
        owner?.let { owner = null; it.interrupt() }
        stoppers.reversed().forEach { runCatching(it) }
        stoppers.clear()
    }

    /** back to the data file's state (servers keep running) */
    @JvmStatic fun reset() { state = MachineState.load() }

    private fun http(server: HttpServer, pool: java.util.concurrent.ExecutorService, route: (Req) -> Res) {
        server.createContext("/") { ex -> answer(ex, route) }
        server.executor = pool
        server.start()
        stoppers += { server.stop(0) }
    }

    private fun answer(ex: HttpExchange, route: (Req) -> Res) {
        val res = try {
            val q = (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
            val r = Req(ex.requestMethod, (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(":"), ex.requestURI.path, q,
                ex.requestBody.readBytes().toString(Charsets.UTF_8))
            state.requests += "${r.method} ${r.host}${ex.requestURI}"
            // a card reader waits for a tap before it answers that none came
            if (r.path == "/QwikCilverCardRead" && !state.gatewaysPay) Thread.sleep(2000)
            synchronized(state) { route(r) }
        } catch (e: Exception) {
            json(obj("success" to false, "status" to false, "message" to "stand-in error: $e"), 500)
        }
        ex.responseHeaders.set("Content-Type", res.type)
        ex.sendResponseHeaders(res.code, if (res.bytes.isEmpty()) -1 else res.bytes.size.toLong())
        ex.responseBody.use { it.write(res.bytes) }
    }

    /** SSH on :22 for the update jobs: accepts the app's login, runs nothing, answers each known command's exit status */
    private fun ssh() {
        val login = state.data.getJSONObject("ssh")
        val server = SshServer.setUpDefaultServer()
        server.host = host
        server.port = 22
        server.keyPairProvider = SimpleGeneratorHostKeyProvider()
        server.passwordAuthenticator = PasswordAuthenticator { user, password, _ ->
            user == login.getString("user") && password in login.getJSONArray("passwords").strings()
        }
        server.commandFactory = CommandFactory { _, command ->
            object : Command {
                var exit: org.apache.sshd.server.ExitCallback? = null
                override fun setExitCallback(callback: org.apache.sshd.server.ExitCallback) { exit = callback }
                override fun setInputStream(input: java.io.InputStream) {}
                override fun setOutputStream(out: java.io.OutputStream) {}
                override fun setErrorStream(err: java.io.OutputStream) {}
                override fun destroy(channel: org.apache.sshd.server.channel.ChannelSession) {}
                override fun start(channel: org.apache.sshd.server.channel.ChannelSession, env: org.apache.sshd.server.Environment) {
                    val status = synchronized(state) { sshExit(command, state) }
                    Thread { exit?.onExit(status) }.start()
                }
            }
        }
        server.start()
        stoppers += { server.stop(true) }
    }

    /** the exit status the machine would give each update command (0 = done; 101 = a camera update is available) */
    fun sshExit(command: String, s: MachineState): Int {
        s.sshCommands += command
        return when {
            s.sshUpdateFails && "update" in command -> 1
            "updatePI.sh" in command -> 0.also { s.piUpdateAvailable = false }
            "updateCameraPI.sh --upgrade" in command -> 0.also { s.cameraUpdateAvailable = false }
            "updateCameraPI.sh" in command -> if (s.cameraUpdateAvailable) 101 else 0
            else -> 127
        }
    }
}
