/*
 * Measures network latency and download speed against an HTTP endpoint, and gathers device and
 * network details for a help screen. runTest drives the shared fields netState, netPct, mbps, ping
 * and network, which are Compose state, so UI that reads them updates while the test runs. verdict
 * then grades the stored mbps. networkType and localIp both use the same interface lookup, and
 * deviceLines collects their results with OS, screen and host values as label/value pairs.
 */
package com.cyvitro.arvix.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.awt.Dimension
import java.awt.Toolkit
import java.net.HttpURLConnection
import java.net.NetworkInterface
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Ayuda / soporte / red. Usa Cloudflare para medir velocidad.
object Support {
    var netState by mutableStateOf("idle")           // idle | run | done | error
    var netPct by mutableFloatStateOf(0f)
    var mbps by mutableStateOf(0.0)
    var ping by mutableStateOf(0)
    var network by mutableStateOf("")
    /**
     * A blank environment value is ignored. A byte count is appended straight onto the end, so the
     * endpoint must accept a number as its final part.
     */
    private val HOST = System.getenv("ARVIX_SPEEDTEST_URL")?.takeIf { it.isNotBlank() } ?: "https://speed.cloudflare.com/__down?bytes="

    suspend fun runTest() {
        // A call made while a test is already running returns at once, so two tests never run
        // together.
        if (netState == "run") return
        netState = "run"; netPct = 0f; network = networkType()
        // Any exception in the test sets the state to "error". netPct keeps its last value and
        // mbps keeps the result of the previous run.
        try {
            // Ping: 3 GET pequeños (menor tiempo).
            val pings = withContext(Dispatchers.IO) {
                (0 until 3).map {
                    val t0 = System.nanoTime()
                    val c = URL(HOST + "0").openConnection() as HttpURLConnection
                    c.connectTimeout = 5000; c.readTimeout = 5000
                    c.inputStream.use { it.readBytes() }; c.disconnect()
                    ((System.nanoTime() - t0) / 1_000_000L).toInt()
                }
            }
            // The smallest of the three timings is kept. Each timing includes connection setup.
            ping = pings.minOrNull() ?: 0
            netPct = 10f

            // Velocidad de bajada: descarga ~40 MB y mide. El progreso sigue al mayor avance
            // entre bytes (40 MB) y tiempo (~8 s), para cubrir redes rápidas y lentas.
            val bytesMb = 40
            val secCap = 8.0
            val target = bytesMb.toLong() * 1_000_000L
            val speed = withContext(Dispatchers.IO) {
                val c = URL(HOST + target).openConnection() as HttpURLConnection
                c.connectTimeout = 6000; c.readTimeout = 8000
                val buf = ByteArray(65536); var total = 0L; val t0 = System.nanoTime()
                c.inputStream.use { s ->
                    while (true) {
                        val n = s.read(buf); if (n < 0) break
                        total += n
                        val sec = (System.nanoTime() - t0) / 1e9
                        // Progress uses whichever is further along, bytes or time, and stops at 99
                        // until the test finishes. For example, 10 MB after 1 s gives max(0.25,
                        // 0.125), so 10 + 90 × 0.25 = 32.5.
                        netPct = (10f + 90f * maxOf(total.toFloat() / target, (sec / secCap).toFloat())).coerceAtMost(99f)
                        // The download stops after about 8 s even if fewer bytes have arrived.
                        // Speed is then computed from the partial total.
                        if (sec > secCap) break
                    }
                }
                c.disconnect()
                // For example, 40,000,000 bytes in 4 s gives 320,000,000 bits / 1e6 / 4 = 80 Mbps.
                val sec = (System.nanoTime() - t0) / 1e9
                (total * 8) / 1e6 / sec                      // Mbps
            }
            mbps = speed; netPct = 100f; netState = "done"
        } catch (e: Exception) { netState = "error" }
    }

    /**
     * Before any test has run, mbps is 0.0, so the last branch applies.
     */
    fun verdict(): String = when {
        mbps >= 15 -> "Excelente · Apta para Full HD"
        mbps >= 6  -> "Buena · Apta para HD"
        mbps >= 3  -> "Aceptable · Calidad estándar"
        else       -> "Lenta · Puede haber pausas"
    }

    /**
     * If enumerating interfaces fails, the result is null, which is treated the same as having no
     * active interface.
     */
    private fun activeInterface(): NetworkInterface? = runCatching {
        java.util.Collections.list(NetworkInterface.getNetworkInterfaces()).firstOrNull { ni ->
            ni.isUp && !ni.isLoopback && !ni.isVirtual &&
                java.util.Collections.list(ni.inetAddresses).any { it is java.net.Inet4Address && !it.isLoopbackAddress }
        }
    }.getOrNull()

    fun networkType(): String {
        val ni = activeInterface() ?: return "Sin conexión"
        // Name and display name are combined and lowercased, so "eth0" matches Ethernet through
        // its prefix.
        val n = (ni.displayName + " " + ni.name).lowercase()
        return when {
            "wi-fi" in n || "wireless" in n || "wlan" in n || "802.11" in n -> "Wi-Fi"
            "ethernet" in n || n.startsWith("eth") -> "Ethernet"
            else -> "Red local"
        }
    }

    /**
     * Returns the first IPv4 address of the active interface, or a dash if there is none.
     */
    fun localIp(): String = activeInterface()
        ?.let { java.util.Collections.list(it.inetAddresses).firstOrNull { a -> a is java.net.Inet4Address } }
        ?.hostAddress ?: "—"

    fun deviceLines(): List<Pair<String, String>> {
        // If the screen size can't be read, for example without a display, the resolution shows a
        // dash.
        val dim: Dimension? = runCatching { Toolkit.getDefaultToolkit().screenSize }.getOrNull()
        val pc = System.getenv("COMPUTERNAME") ?: System.getProperty("user.name") ?: "PC"
        val res = if (dim != null) "${dim.width} × ${dim.height}" else "—"
        return listOf(
            "Versión de la app" to "Arvix $VERSION",
            "Equipo" to pc,
            "Sistema" to "${System.getProperty("os.name")} ${System.getProperty("os.version")}",
            "Resolución" to res,
            "Red" to networkType(),
            "Dirección IP" to localIp(),
        )
    }

    fun appVersion(): String = VERSION
    const val VERSION = "1.0.0"
}
