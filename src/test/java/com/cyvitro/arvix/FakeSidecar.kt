/*
 * Serves a fixed catalog and media over HTTP on loopback for tests. It answers JSON requests for
 * home, detail, play and search, fakes a translator through a form POST, and returns a settable
 * update body. It also serves media paths for an AES-encrypted HLS playlist, a slow 30-segment
 * playlist and direct files with byte ranges. Responses come from in-memory JSON and seeded random
 * bytes, so tests can compare downloads against the same public arrays. start must run before the
 * app's objects, because the lazy server first deletes the home .arvix and Videos/Arvix folders
 * and then binds the port named by ARVIX_SIDECAR_PORT.
 */
package com.cyvitro.arvix

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/** Test-side sidecar on loopback: catalog, detail, search, play, media and a fake translator. */
object FakeSidecar {
    /**
     * Throws at object initialisation if the variable is unset or not a number.
     */
    val port = System.getenv("ARVIX_SIDECAR_PORT").toInt()
    val base = "http://127.0.0.1:$port"
    /**
     * The same bytes are returned as key.bin and used by encrypted(), so the client's decryption
     * must match.
     */
    val key = ByteArray(16) { (it * 7 + 3).toByte() }
    val seg0 = ts(188 * 6, 1)
    val seg1 = ts(300_000, 2)             // over one 256 KiB range part
    /**
     * The fixed seed 3 makes the clip identical every run. handle compares by identity (===) to
     * choose the paced path for this array.
     */
    val clip = Random(3).nextBytes(300_000)
    /**
     * There are thirty segments, each built from seed 10 plus its index: s0 from 10, s29 from 39.
     * media serves each one after a 40 ms sleep.
     */
    val slow = (0 until 30).map { ts(188 * 20, 10 + it) }
    /**
     * This is the body returned for /update.json. Tests assign it before triggering an update
     * check; it stays empty until then.
     */
    var update = ""
    /** Bytes of the direct file written to clients, in pieces, so one that stops reading gets little more. */
    val clipSent = java.util.concurrent.atomic.AtomicLong()

    /**
     * The same n and seed always give the same bytes, apart from the first byte, which is forced
     * to 0x47.
     */
    private fun ts(n: Int, seed: Int) = Random(seed).nextBytes(n).also { it[0] = 0x47 }

    private val items = JSONArray("""[
      {"id":"m1","t":"Night Train","k":"movie","y":2020,"p":"/img/m1.png","b":"/img/m1w.png",
       "d":"The train leaves at night and they must find the key.","g":["Drama"],"du":"102 min"},
      {"id":"m2","t":"Río Rojo","k":"movie","y":2019,"p":"/img/m2.png","d":"Una familia cruza el río.","g":["Drama"],"du":"95 min"},
      {"id":"slow","t":"Slow Film","k":"movie","y":2018,"p":"/img/m3.png","d":"","g":["Crimen"],"du":"90 min"},
      {"id":"s1","t":"Harbor","k":"series","y":2021,"p":"/img/s1.png","d":"Una ciudad portuaria.","g":["Misterio"],"sn":2}]""")
    /**
     * This item is returned by detail but is absent from home and search, so it can be reached
     * only by its id, "gone".
     */
    private val extra = JSONObject("""{"id":"gone","t":"Old Show","k":"series","y":2001,"p":"","d":"","sn":1}""")
    private val channels = JSONArray("""[{"id":"c1","n":"Noticias 24","num":1,"c":"Noticias","l":""},
      {"id":"c2","n":"Cine Uno","num":2,"c":"Cine","l":""},{"id":"c3","n":"Noche","num":90,"c":"Adultos","l":""}]""")
    /**
     * These episodes are not in season and number order: s1e2 comes before s1e1, and a season 0 is
     * included.
     */
    private val episodes = JSONArray("""[
      {"id":"s1e0","s":0,"n":1,"t":"Special","d":"","m":20},
      {"id":"s1e2","s":1,"n":2,"t":"The Storm","d":"The storm hits the harbor.","m":45},
      {"id":"s1e1","s":1,"n":1,"t":"Arrival","d":"","m":44},
      {"id":"s1e3","s":2,"n":1,"t":"","d":"","m":47}]""")

    /**
     * Looks up the catalog first, then returns the extra item only for "gone". Any other unknown
     * id gives null.
     */
    private fun item(id: String) = (0 until items.length()).map { items.getJSONObject(it) }
        .firstOrNull { it.getString("id") == id } ?: extra.takeIf { id == "gone" }

    private fun home() = JSONObject().put("ready", true).put("items", items).put("channels", channels)
        .put("popular", JSONArray(listOf("m1")))
        .put("hero", JSONObject().put("home", JSONArray(listOf("m1"))).put("series", JSONArray(listOf("s1"))))
        .put("rows", JSONObject()
            .put("home", JSONArray("""[{"key":"live","title":"En vivo","type":"live","ids":[]},
                {"key":"continue","title":"Seguir viendo","type":"continue","ids":[]},
                {"key":"top","title":"Top","type":"poster","ids":["m1","m2","s1"]}]"""))
            .put("series", JSONArray("""[{"key":"all","title":"Series","type":"poster","ids":["s1"]}]""")))

    private fun detail(id: String): JSONObject {
        // An unknown id yields an error object that handle still sends with status 200.
        val it = item(id) ?: return JSONObject().put("error", "not found")
        val o = JSONObject().put("item", it).put("similar", JSONArray().put(item("m2")))
            .put("recommended", JSONArray().put(item("m1"))).put("cast", JSONArray(listOf("Ana Gil", "")))
        // Only s1 gets the episodes array and seasons 0, 1 and 2. Other ids carry neither key.
        if (id == "s1") o.put("episodes", episodes).put("seasons", JSONArray(listOf(0, 1, 2)))
        return o
    }

    private fun play(id: String): JSONObject {
        // pm lists gone.mp4 first, which media does not know and answers with 404, then test.mp4.
        // Every label is the last path segment, such as "list.m3u8".
        val urls = when (id) { "m1" -> listOf("/media/list.m3u8"); "m2" -> listOf("/media/clip.mp4")
            "slow" -> listOf("/media/slow.m3u8"); "pm" -> listOf("/media/gone.mp4", "/media/test.mp4")
            else -> return JSONObject().put("error", "no") }
        return JSONObject().put("title", id)
            .put("servers", JSONArray(urls.map { JSONObject().put("url", base + it).put("label", it.substringAfterLast('/')) }))
    }

    /**
     * Matches case-insensitively on the title or on the genre array's JSON text, so "drama" finds
     * m1 and m2 through ["Drama"]. Channels match on name only.
     */
    private fun search(q: String) = JSONObject().put("q", q)
        .put("items", JSONArray((0 until items.length()).map { items.getJSONObject(it) }
            .filter { it.getString("t").contains(q, true) || it.optJSONArray("g").toString().contains(q, true) }))
        .put("channels", JSONArray((0 until channels.length()).map { channels.getJSONObject(it) }
            .filter { it.getString("n").contains(q, true) }))

    private fun translate(q: String): String {
        val segs = JSONArray()
        q.split("\n").forEach { l ->
            val t = if (l.matches(Regex("@@\\d+@@")) || l.isBlank()) l else "[es] $l"
            segs.put(JSONArray().put("$t\n").put("$l\n"))
        }
        return JSONArray().put(segs).toString()
    }

    private fun encrypted(): ByteArray {
        // With no IV attribute on the key tag, HLS uses the segment's media sequence number as a
        // 128-bit big-endian IV. seg0 is the first segment at sequence 5, so only the last byte is
        // set.
        val iv = ByteArray(16).also { it[15] = 5 }         // media sequence 5
        return Cipher.getInstance("AES/CBC/PKCS5Padding")
            .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }.doFinal(seg0)
    }

    /**
     * The playlist encrypts seg0 with AES-128 and switches to METHOD=NONE for seg1, so a client
     * must decrypt one and copy the other. Relative URIs resolve under /media/.
     */
    private fun media(path: String): ByteArray? = when (path) {
        "/media/list.m3u8" -> ("#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:5\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n" +
            "seg0.ts\n#EXT-X-KEY:METHOD=NONE\nseg1.ts\n#EXT-X-ENDLIST\n").toByteArray()
        "/media/key.bin" -> key
        "/media/seg0.ts" -> encrypted()
        "/media/seg1.ts" -> seg1
        "/media/clip.mp4" -> clip
        "/media/test.mp4" -> javaClass.getResourceAsStream("/clip.mp4")!!.readBytes()
        "/media/slow.m3u8" -> ("#EXTM3U\n" + slow.indices.joinToString("") { "s$it.ts\n" }).toByteArray()
        else -> Regex("/media/s(\\d+)\\.ts").matchEntire(path)?.let { Thread.sleep(40); slow[it.groupValues[1].toInt()] }
    }

    private fun send(x: HttpExchange, status: Int, body: ByteArray) {
        // With HttpServer, -1 means no body; 0 would mean chunked, so empty bodies pass -1.
        x.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        x.responseBody.use { it.write(body) }
    }

    private fun handle(x: HttpExchange) {
        val path = x.requestURI.path
        // Pieces without "=" are skipped and values are URL-decoded. A repeated key keeps its last
        // value.
        val q = (x.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val json = when (path) {
            "/api/roareoz-home" -> home()
            "/api/roareoz-detail" -> detail(q["id"] ?: "")
            "/api/roareoz-play" -> play(q["id"] ?: "")
            "/api/roareoz-search" -> search(q["q"] ?: "")
            else -> null
        }
        when {
            json != null -> send(x, 200, json.toString().toByteArray())
            path == "/translate_a/single" -> {
                // The translator text comes from the POST body, taken after the first "q=" in the
                // form.
                val form = String(x.requestBody.readBytes())
                send(x, 200, translate(URLDecoder.decode(form.substringAfter("q="), "UTF-8")).toByteArray())
            }
            path == "/update.json" -> send(x, 200, update.toByteArray())
            else -> {
                // Unknown media paths get a 404 with an empty body.
                val b = media(path) ?: return send(x, 404, ByteArray(0))
                // Only a closed range of the form bytes=A-B is honoured. Any other Range header
                // falls through to a full 200 response.
                val r = x.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d+)").find(it) }
                // Without a range, the direct clip is paced out in 16 KiB pieces with 5 ms pauses
                // and counted in clipSent. Its 300,000 bytes go out as 18 full pieces plus one of
                // 5,088.
                if (r == null && b === clip) {
                    x.sendResponseHeaders(200, b.size.toLong())
                    return x.responseBody.use { out -> for (i in b.indices step 16384) {
                        val n = minOf(16384, b.size - i)
                        Thread.sleep(5); out.write(b, i, n); out.flush(); clipSent.addAndGet(n.toLong()) } }
                }
                if (r == null) return send(x, 200, b)
                // The end is capped at the last byte: bytes=262144-524287 on the 300,000-byte seg1
                // gives 262144-299999, which is 37,856 bytes.
                val from = r.groupValues[1].toInt(); val to = minOf(r.groupValues[2].toInt(), b.size - 1)
                x.responseHeaders.add("Content-Range", "bytes $from-$to/${b.size}")
                send(x, 206, b.copyOfRange(from, to + 1))
            }
        }
    }

    /**
     * Lazy, so the folder wipe and the bind happen once, on the first start(). Later calls reach
     * the same server.
     */
    private val server by lazy {
        listOf(".arvix", "Videos/Arvix").forEach { File(System.getProperty("user.home"), it).deleteRecursively() }
        HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            // Any exception from handle is swallowed and the exchange is still closed, so the
            // client gets a cut or empty response rather than waiting.
            createContext("/") { x -> runCatching { handle(x) }; x.close() }
            // Eight threads let the slow segments and the paced clip overlap with other requests.
            executor = java.util.concurrent.Executors.newFixedThreadPool(8)
            start()
        }
    }

    /** Starts the server once, on a fresh home folder. Call before any of the app's objects. */
    fun start() { server }
}

/** Polls [cond] until it holds or [ms] pass. */
fun waitUntil(ms: Long = 10_000, cond: () -> Boolean): Boolean {
    // cond is checked once more after the deadline, so a condition that turns true during the last
    // 25 ms sleep still counts.
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) { if (cond()) return true; Thread.sleep(25) }
    return cond()
}
