package com.cyvitro.arvix.net

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.awt.Desktop
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import java.util.Base64
import javax.swing.SwingUtilities
import org.json.JSONArray
import org.json.JSONObject

/**
 * Checks the update manifest for a newer client build. The manifest is only accepted when its
 * payload carries a valid ECDSA-P256 (SHA256withECDSA) signature made with the key whose public
 * half is compiled into the binary.
 *
 * Nothing here blocks the UI. The check runs on its own thread, and an unreachable or invalid
 * manifest leaves the app running normally.
 */
object Updates {

    enum class Kind { NONE, UPDATE, MANDATORY, BLOCKED }

    /** What the server has to say about our version. [latest] is empty when we are up to date. */
    data class Verdict(
        val kind: Kind,
        val latest: String,
        val url: String,
        val message: String,
        /** How many times the user can postpone a normal update. 0 means it forces. */
        val skips: Int = DEFAULT_SKIPS,
        /** Bullets listing what is new, one per item. */
        val notes: List<String> = emptyList(),
        /** Direct installer URL. */
        val file: String = "",
        /** Installer SHA-256, lowercased. */
        val sha256: String = "",
        val size: Long = 0L,
    )

    /** The current verdict. Null means nothing to show. */
    var verdict: Verdict? by mutableStateOf(null)
        private set

    /** The version the user last postponed. */
    var dismissedLatest: String by mutableStateOf("")
        private set

    // Postponements for the release currently on offer. Persisted so closing and reopening the
    // app does not reset the count.
    private var skipsUsed: Int by mutableStateOf(0)
    private var skipsFor: String by mutableStateOf("")

    const val MANIFEST_URL = "https://updates.example/arvix/version.json"
    private const val CHECK_EVERY = 3 * 60 * 60 * 1000L

    private const val PUBLIC_KEY_SPKI =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE5lTO/s04cGuynnJNhUHxMqnUImClVtv3FU3DGeeTwyLhlbx7bmHZ1Ej7efIb1Ig8BiJcByxDaN1R+cqXg1l/cw=="

    private const val DEFAULT_MESSAGE = "Hay una versión nueva de Arvix."
    private const val BLOCKED_MESSAGE =
        "Esta versión de Arvix ya no está disponible. Descarga la versión nueva para seguir usándola."

    // In dev neither is set, so no update is offered rather than comparing against the wrong number.
    val currentVersion: String? =
        System.getProperty("jpackage.app-version") ?: System.getenv("ARVIX_VERSION")

    private val dir = File(System.getProperty("user.home"), ".arvix")
    private val cacheFile = File(dir, "update.json")
    private val skipsFile = File(dir, "update-skips.json")

    @Volatile private var lastCheck = 0L
    @Volatile private var checking = false

    /** Skips a release starts with when the manifest does not say. */
    const val DEFAULT_SKIPS = 2

    /** Drops trailing "0" parts beyond the second: "8.0.0" reads as "8.0". */
    fun shortVersion(v: String): String {
        // For example, "8.1.0" gives "8.1", and "8" and "8.0" stay unchanged.
        val parts = v.split('.').toMutableList()
        while (parts.size > 2 && parts.last() == "0") parts.removeAt(parts.lastIndex)
        return parts.joinToString(".")
    }

    /** Postponements left for this release. Zero from the moment the release forces. */
    fun skipsLeft(v: Verdict): Int {
        if (v.kind != Kind.UPDATE) return 0
        // A count stored for a different release does not carry over. With skips=2 and one use on
        // the same "latest", this returns 1. A new "latest" returns 2.
        val used = if (skipsFor == v.latest) skipsUsed else 0
        return (v.skips - used).coerceAtLeast(0)
    }

    /** The modal cannot be dismissed without updating. */
    fun isHard(v: Verdict): Boolean = v.kind != Kind.UPDATE || skipsLeft(v) == 0

    /** Loads the stored skips and manifest, then forces a check. */
    fun start() {
        // Without a known version nothing is loaded, and no check runs.
        val version = currentVersion ?: return
        runCatching {
            if (skipsFile.isFile) JSONObject(skipsFile.readText()).let {
                skipsFor = it.optString("latest")
                skipsUsed = it.optInt("used")
            }
        }
        runCatching {
            // The cached manifest is applied before the network check, so a verdict shows even
            // when the server is unreachable.
            if (cacheFile.isFile) apply(JSONObject(cacheFile.readText()), version)
        }
        check(true)
    }

    /** Re-checks only if the last look is stale. */
    fun checkIfStale() = check(false)

    /** Postpones the offered release, spending one of its remaining skips. */
    fun dismiss() {
        val v = verdict ?: return
        if (isHard(v)) return
        // The counter resets when a new release replaces the one the skips were spent on.
        if (skipsFor != v.latest) {
            skipsFor = v.latest
            skipsUsed = 0
        }
        skipsUsed += 1
        dismissedLatest = v.latest
        runCatching {
            dir.mkdirs()
            skipsFile.writeText(JSONObject().put("latest", skipsFor).put("used", skipsUsed).toString())
        }
        System.err.println("[arvix] update postponed $skipsFor ($skipsUsed/${v.skips})")
    }

    /** Opens the given download URL in the browser. */
    fun openDownload(url: String) {
        runCatching { Desktop.getDesktop().browse(URI(url)) }
    }

    private fun check(force: Boolean) {
        val mine = currentVersion ?: return
        val now = System.currentTimeMillis()
        // The staleness test skips the check when one is already running or the last one ended
        // under CHECK_EVERY ago. A forced check only bypasses the staleness test.
        if (checking || (!force && now - lastCheck < CHECK_EVERY)) return
        checking = true

        Thread({
            try {
                val client = HttpClient.newBuilder()
                    .version(HttpClient.Version.HTTP_1_1)
                    .connectTimeout(Duration.ofSeconds(8))
                    .build()
                val url = System.getenv("ARVIX_UPDATE_URL")?.takeIf { it.isNotBlank() } ?: MANIFEST_URL
                val req = HttpRequest.newBuilder(URI(url))
                    .timeout(Duration.ofSeconds(12))
                    .header("Cache-Control", "no-cache")
                    .GET()
                    .build()
                val res = client.send(req, HttpResponse.BodyHandlers.ofString())
                // Any non-200 status goes through the failure path below and gets the short retry.
                if (res.statusCode() != 200) throw IllegalStateException("HTTP ${res.statusCode()}")

                // The envelope carries "payload" and "sig" as Base64 strings. Only the signed
                // payload is trusted; anything else in the envelope is ignored.
                val envelope = JSONObject(res.body())
                val manifest = verify(envelope.optString("payload"), envelope.optString("sig"))
                    ?: throw IllegalStateException("signature")

                // The stored manifest sets the floor: one with an older ts is dropped.
                val prev = runCatching {
                    if (cacheFile.isFile) JSONObject(cacheFile.readText()) else null
                }.getOrNull()
                // Equal "ts" values are accepted, so re-fetching the same manifest rewrites the
                // cache and re-applies it. Only a strictly older "ts" is dropped.
                if (prev != null && prev.optLong("ts") > manifest.optLong("ts")) {
                    System.err.println("[arvix] update manifest older than the stored one, ignored")
                } else {
                    dir.mkdirs()
                    cacheFile.writeText(manifest.toString())
                    // The verdict is Compose state read by the UI, so it is set on the Swing event
                    // thread rather than on this worker thread.
                    SwingUtilities.invokeLater { apply(manifest, mine) }
                }
                lastCheck = System.currentTimeMillis()
            } catch (e: Exception) {
                System.err.println("[arvix] update check failed: $e")
                // Back off on failure: retry in ~10min rather than the 3h cadence.
                lastCheck = System.currentTimeMillis() - CHECK_EVERY + 10 * 60 * 1000L
            } finally {
                checking = false
            }
        }, "arvix-updates").apply { isDaemon = true }.start()
    }

    /**
     * Returns the decoded payload only when its signature matches the key compiled into the
     * build; null for empty input, a bad signature or any decoding error.
     */
    private fun verify(payloadB64: String, sigB64: String): JSONObject? {
        if (payloadB64.isEmpty() || sigB64.isEmpty()) return null
        return runCatching {
            // A malformed Base64 string or key throws inside runCatching and yields null, same as
            // a bad signature.
            val payload = Base64.getDecoder().decode(payloadB64)
            val key = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY_SPKI)))
            val vrf = Signature.getInstance("SHA256withECDSA")
            vrf.initVerify(key)
            // The signature covers the raw decoded payload bytes, so the JSON is parsed only after
            // verification.
            vrf.update(payload)
            if (!vrf.verify(Base64.getDecoder().decode(sigB64))) null
            else JSONObject(String(payload, Charsets.UTF_8))
        }.getOrNull()
    }

    private fun apply(manifest: JSONObject, version: String) {
        val v = evaluate(manifest, platform = "pc", version = version)
        // Only log when the verdict changes.
        if (v != verdict) System.err.println("[arvix] update verdict ${v.kind} latest=${v.latest} (installed $version)")
        verdict = v
    }

    /** -1 when [a] < [b], 0 when equal, 1 when [a] > [b]. Non-numeric parts count as zero. */
    fun compareVersions(a: String, b: String): Int {
        // For example, "8.0" equals "8.0.0" because missing parts count as zero, and "8.1" beats
        // "8.0.9". A part like "0-beta" reads as 0.
        val pa = a.split('.').map { it.toIntOrNull() ?: 0 }
        val pb = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val d = (pa.getOrNull(i) ?: 0) - (pb.getOrNull(i) ?: 0)
            if (d != 0) return if (d < 0) -1 else 1
        }
        return 0
    }

    /**
     * Drives off the top-level "disabled" flag and the per-platform facts: blocked list, `min`,
     * and `latest`. "disabled" blocks every version; otherwise a version on the blocked list or
     * below `min` is blocked, and a newer `latest` is offered as an update.
     */
    fun evaluate(m: JSONObject, platform: String, version: String): Verdict {
        val p = m.optJSONObject("platforms")?.optJSONObject(platform)
        // The platform URL wins, and the top-level "url" fills in when it is empty or the platform
        // is absent.
        val url = p?.optString("url").orEmpty().ifEmpty { m.optString("url") }
        if (p == null) return Verdict(Kind.NONE, "", url, "")
        val latest = p.optString("latest")
        // Without a named installer, fall back to the conventional setup file under the URL.
        val file = p.optString("file").ifEmpty {
            "${url.trimEnd('/')}/Arvix-Setup-$latest.exe"
        }
        val sha256 = p.optString("sha256").lowercase()
        val size = p.optLong("size", 0L)

        // Kill-switch: every version is blocked.
        if (m.optBoolean("disabled")) return blocked(p, latest, url, file, sha256, size, m)

        // Exact match against the blocked list, then the minimum version.
        val blockedList = p.optJSONArray("blocked")
        if (blockedList != null) {
            for (i in 0 until blockedList.length()) {
                // The match is on exact strings, so "8.0" on the list does not block an installed
                // "8.0.0".
                if (blockedList.opt(i)?.toString() == version) return blocked(p, latest, url, file, sha256, size, m)
            }
        }
        val min = p.opt("min")?.toString().orEmpty()
        // A `min` of "0" or empty means no minimum.
        if (min.isNotEmpty() && min != "0" && compareVersions(version, min) < 0) {
            return blocked(p, latest, url, file, sha256, size, m)
        }

        if (compareVersions(latest, version) > 0) {
            val message = p.optString("message").ifEmpty {
                m.optString("message").ifEmpty { DEFAULT_MESSAGE }
            }
            // Absent means DEFAULT_SKIPS; an explicit zero makes the release force.
            val skips = if (p.has("skips")) maxOf(0, p.optInt("skips", DEFAULT_SKIPS)) else DEFAULT_SKIPS
            return Verdict(
                if (p.optBoolean("mandatory")) Kind.MANDATORY else Kind.UPDATE, latest, url,
                message, skips, notes(p, m, message), file, sha256, size,
            )
        }
        return Verdict(Kind.NONE, "", url, "")
    }

    /**
     * What changed, as bullets. The platform's own notes win over the global ones. Without any
     * notes the list collapses to the one-line message.
     */
    private fun notes(p: JSONObject, m: JSONObject, message: String): List<String> {
        // An empty platform array counts as absent, so the global notes take over. Blank entries
        // are dropped after trimming.
        val arr: JSONArray? = (p.optJSONArray("notes")?.takeIf { it.length() > 0 })
            ?: m.optJSONArray("notes")
        val list = if (arr == null) {
            emptyList()
        } else {
            (0 until arr.length()).map { arr.optString(it).trim() }.filter { it.isNotEmpty() }
        }
        return list.ifEmpty { if (message.isNotEmpty()) listOf(message) else emptyList() }
    }

    private fun blocked(
        p: JSONObject,
        latest: String,
        url: String,
        file: String,
        sha256: String,
        size: Long,
        m: JSONObject,
    ): Verdict {
        val message = p.optString("message").ifEmpty { BLOCKED_MESSAGE }
        // Skips are always 0 here, so a blocked verdict can never be postponed.
        return Verdict(Kind.BLOCKED, latest, url, message, 0, notes(p, m, message), file, sha256, size)
    }
}
