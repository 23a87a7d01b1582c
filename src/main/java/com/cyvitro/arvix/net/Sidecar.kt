package com.cyvitro.arvix.net

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The local HTTP service the app reads its catalog, details, search and play sources from, at
 * http://127.0.0.1:PORT (PORT from ARVIX_SIDECAR_PORT). When it does not answer, the command in
 * ARVIX_SIDECAR starts it.
 */
object Sidecar {
    val port: Int = System.getenv("ARVIX_SIDECAR_PORT")?.toIntOrNull() ?: 7823
    val base = "http://127.0.0.1:$port"

    val appDir: File = File(System.getProperty("user.home"), ".arvix").apply { mkdirs() }

    val http: HttpClient = HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_1_1)
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(5))
        .build()

    private var process: Process? = null

    /** GET of [path] on the service: the body on a 2xx answer, null otherwise. */
    fun getText(path: String, timeoutSec: Long): String? = runCatching {
        val req = HttpRequest.newBuilder(URI.create(base + path))
            .timeout(Duration.ofSeconds(timeoutSec)).GET().build()
        val resp = http.send(req, HttpResponse.BodyHandlers.ofString())
        if (resp.statusCode() in 200..299) resp.body() else null
    }.getOrNull()

    private fun answers(): Boolean = runCatching {
        val req = HttpRequest.newBuilder(URI.create("$base/")).timeout(Duration.ofSeconds(3)).GET().build()
        http.send(req, HttpResponse.BodyHandlers.discarding())
        true
    }.getOrDefault(false)

    /** True once the service answers; starts ARVIX_SIDECAR once when it does not. */
    suspend fun ensureRunning(): Boolean = withContext(Dispatchers.IO) {
        if (answers()) return@withContext true
        val cmd = System.getenv("ARVIX_SIDECAR")?.takeIf { it.isNotBlank() } ?: return@withContext false
        synchronized(this@Sidecar) {
            if (process == null) {
                val p = ProcessBuilder(cmd.trim().split(Regex("\\s+"))).inheritIO().start()
                Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
                process = p
            }
        }
        repeat(60) {
            if (answers()) return@withContext true
            if (process?.isAlive == false) return@withContext false
            delay(500)
        }
        false
    }
}
