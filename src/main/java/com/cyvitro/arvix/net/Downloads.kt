package com.cyvitro.arvix.net

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray

/**
 * Download manager: a worker pool that saves HLS or direct streams to
 * ~/Videos/Arvix. The job list is persisted to downloads.json in the app
 * directory so it survives a restart.
 */
object Downloads {

    val jobs: SnapshotStateList<DownloadJob> = mutableStateListOf()
    val dir: File = File(System.getProperty("user.home"), "Videos/Arvix").apply { mkdirs() }
    private val index = File(Sidecar.appDir, "downloads.json")
    // Two concurrent downloads; the rest wait in the queue.
    private val pool = Executors.newFixedThreadPool(2) { r ->
        Thread(r, "arvix-download").apply { isDaemon = true }
    }

    // Threads for segment fetches and the parallel byte-range requests of
    // each segment.
    private val lanes = Executors.newFixedThreadPool(32) { r ->
        Thread(r, "arvix-download-range").apply { isDaemon = true }
    }
    private const val RANGE_LANES = 16
    private const val RANGE_PART = 256 * 1024L

    // Keys of jobs asked to stop; guarded by synchronizing on the set itself.
    private val cancelled = HashSet<String>()
    // Per key, its newest worker and how many of its workers have not ended; guarded by
    // `cancelled` too. A worker with a newer one behind it stops as if paused.
    private val newest = HashMap<String, Future<*>>()
    private val workers = HashMap<String, Int>()

    @Synchronized
    fun load() {
        // Loads only into an empty list, so a second call does not duplicate jobs. An unreadable
        // or corrupt index is ignored.
        if (jobs.isNotEmpty() || !index.isFile) return
        runCatching {
            val arr = JSONArray(index.readText())
            for (i in 0 until arr.length()) jobs.add(DownloadJob.fromJson(arr.getJSONObject(i)))
        }
    }

    @Synchronized
    private fun save() {
        runCatching {
            val arr = JSONArray().apply { jobs.forEach { put(it.toJson()) } }
            index.writeText(arr.toString())
        }
    }

    init {
        // The job list is saved on JVM exit, so progress since the last checkpoint is kept.
        Runtime.getRuntime().addShutdownHook(Thread { runCatching { save() } })
    }

    fun find(key: String) = jobs.firstOrNull { it.key == key }

    /** 'id:season:episode' when both season and episode are set, otherwise 'id'. */
    fun keyFor(id: String, season: Int = 0, episode: Int = 0) =
        if (season > 0 && episode > 0) "$id:$season:$episode" else id

    fun start(item: Item, season: Int = 0, episode: Int = 0, subtitle: String = ""): DownloadJob {
        val key = keyFor(item.id, season, episode)
        val existing = find(key)
        if (existing != null) {
            // An existing job that is not in error is returned as it is, and resumed first if
            // paused. An errored job is dropped and started over.
            if (existing.state != "error") {
                if (existing.state == "paused") resume(existing)
                return existing
            }
            jobs.remove(existing)
        }

        val job = DownloadJob(
            id = item.id, key = key, title = item.title, subtitle = subtitle,
            kind = item.kind, poster = item.poster, season = season, episode = episode,
        )
        jobs.add(job)
        save()
        submit(job)
        return job
    }

    /** Re-queue a paused/errored download (HLS resumes from the .part file). */
    fun resume(job: DownloadJob) {
        // Running, queued and finished jobs are left alone, so repeated calls do not queue the
        // same job twice.
        if (job.state == "running" || job.state == "queued" || job.isDone) return
        job.state = "queued"
        job.error = ""
        submit(job)
    }

    /** Pause an in-flight download (its .part file is kept). */
    fun cancel(job: DownloadJob) {
        // The worker sees this key at its next check and stops after the segment or buffer it is
        // on.
        synchronized(cancelled) { cancelled.add(job.key) }
        job.state = "paused"
    }

    fun remove(job: DownloadJob) {
        cancel(job)
        jobs.remove(job)
        runCatching { if (job.file.isNotBlank()) File(job.file).delete() }
        runCatching { File(job.file + ".part").delete() }
        save()
    }

    private fun isCancelled(job: DownloadJob) =
        synchronized(cancelled) { job.key in cancelled || workers.getValue(job.key) > 1 }

    private fun submit(job: DownloadJob) = synchronized(cancelled) {
        // A fresh submit clears any earlier stop request for this key, or the job would stop at
        // once.
        cancelled.remove(job.key)
        job.state = "queued"
        workers[job.key] = (workers[job.key] ?: 0) + 1
        val prev = newest[job.key]
        newest[job.key] = pool.submit {
            // An earlier worker of this key, still on its segment, stops and ends first, so two
            // never write the same .part file.
            runCatching { prev?.get() }
            try {
                run(job)
            } catch (t: Throwable) {
                // A failure after a pause or remove leaves the state as the pause set it, not
                // "error".
                if (!isCancelled(job)) {
                    job.state = "error"
                    // Fall back to toString() when the exception has no message.
                    job.error = t.message ?: t.toString()
                    System.err.println("[arvix-dl] ${job.key}: $t")
                }
            } finally {
                synchronized(cancelled) { workers[job.key] = workers.getValue(job.key) - 1 }
                // A job removed while it ran leaves no files behind; the job
                // list is saved either way.
                if (job !in jobs) {
                    runCatching {
                        File(job.file).delete()
                        File(job.file + ".part").delete()
                    }
                }
                save()
            }
        }
    }

    // -- minimal streaming HLS / direct downloader --------------------------

    private class Segment(val url: String, val keyUrl: String?, val iv: ByteArray?, val seq: Long)

    // Point localhost URLs at 127.0.0.1 explicitly.
    private fun localUrl(u: String): String = u.replace(Regex("^http://localhost:"), "http://127.0.0.1:")

    private fun fetchBytes(url: String, timeoutSec: Long = 60, limit: Int = Int.MAX_VALUE): ByteArray {
        var last: Exception? = null
        /**
         * Three tries, with a pause of 400, 800 and 1200 ms after each failed one. A non-2xx
         * status counts as a failure. At most [limit] bytes of the body are read.
         */
        repeat(3) { attempt ->
            try {
                val req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(timeoutSec))
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36")
                    .GET().build()
                val resp = Sidecar.http.send(req, HttpResponse.BodyHandlers.ofInputStream())
                resp.body().use { if (resp.statusCode() in 200..299) return it.readNBytes(limit) }
                last = IllegalStateException("HTTP ${resp.statusCode()}")
            } catch (e: Exception) { last = e }
            Thread.sleep(400L * (attempt + 1))
        }
        throw last ?: IllegalStateException("download failed")
    }

    private class Ranged(val status: Int, val body: ByteArray, val total: Long)

    /** One byte-range GET ("bytes=from-to"). The total length is parsed from
     * the Content-Range header; a 206 with a shorter body than requested is
     * retried unless it ends at the end of the resource. */
    private fun fetchRange(url: String, from: Long, to: Long, timeoutSec: Long = 90): Ranged {
        var last: Exception? = null
        repeat(3) { attempt ->
            try {
                val req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(timeoutSec))
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36")
                    .header("Range", "bytes=$from-$to")
                    .GET().build()
                val resp = Sidecar.http.send(req, HttpResponse.BodyHandlers.ofByteArray())
                if (resp.statusCode() == 206 || resp.statusCode() == 200) {
                    // The total is the part after '/' in Content-Range, so "bytes 0-0/5242880"
                    // gives 5242880. A missing header or "*" gives -1.
                    val total = resp.headers().firstValue("content-range").orElse("")
                        .substringAfter('/', "").trim().toLongOrNull() ?: -1L
                    val body = resp.body()
                    // A 200 is taken as is. A 206 must be either the full requested length or
                    // reach the resource's end: from 0, to 262143, total 100000 accepts a
                    // 100000-byte body.
                    if (resp.statusCode() != 206 || body.size.toLong() == to - from + 1
                        || (total in 1..to && body.size.toLong() == total - from)
                    ) {
                        return Ranged(resp.statusCode(), body, total)
                    }
                    last = IllegalStateException("short range ${body.size} of ${to - from + 1}")
                } else last = IllegalStateException("HTTP ${resp.statusCode()}")
            } catch (e: Exception) { last = e }
            Thread.sleep(400L * (attempt + 1))
        }
        throw last ?: IllegalStateException("download failed")
    }

    /**
     * Segment fetch that splits the download into byte ranges fetched in
     * parallel on the lane pool. A one-byte probe gives the total size; if
     * the probe fails or the size is unknown, a single plain request is used,
     * and if the host ignores Range the probe's full body is used.
     */
    private fun fetchSegment(url: String): ByteArray {
        // If the one-byte probe fails, a single plain request of the whole segment is tried with a
        // longer timeout.
        val head = try { fetchRange(url, 0, 0, 60) } catch (_: Exception) {
            return fetchBytes(url, 180)
        }
        // A 200 to the probe carries the whole segment, so no further requests are needed.
        if (head.status == 200) return stripFakeHeader(head.body) // host ignored Range
        val total = head.total
        if (total <= 0) return fetchBytes(url, 180)
        // The segment has to fit in a single byte array.
        if (total > Int.MAX_VALUE - 8) throw IllegalStateException("segment too large: $total")
        // Small segments are fetched in one ranged request.
        if (total <= RANGE_PART) return stripFakeHeader(fetchRange(url, 0, total - 1).body)
        // Ceiling division. A total of 600000 gives 3 parts: 0-262143, 262144-524287 and
        // 524288-599999, where the last is cut to total - 1.
        val parts = ((total + RANGE_PART - 1) / RANGE_PART).toInt()
        val futures = ArrayList<Future<ByteArray>>(parts)
        for (i in 0 until parts) {
            val from = i * RANGE_PART
            val to = minOf(total, from + RANGE_PART) - 1
            futures.add(lanes.submit<ByteArray> { fetchRange(url, from, to).body })
        }
        // The capacity is only a starting size; the stream grows to the full segment.
        val out = ByteArrayOutputStream(RANGE_PART.toInt())
        try {
            // Futures are read in submit order, so the bytes come out in file order no matter
            // which range finishes first.
            for (f in futures) out.write(f.get())
        } catch (e: Exception) {
            futures.forEach { it.cancel(true) }
            // Other ranges are cancelled and the task's own exception, not the ExecutionException
            // wrapper, goes to the caller.
            throw (e.cause as? Exception ?: e)
        }
        return stripFakeHeader(out.toByteArray())
    }

    /**
     * Some segments carry junk in front of the first TS packet. Skip to the
     * first offset where three sync bytes (0x47, 188 bytes apart) line up;
     * data that looks like MP4 is left as is.
     */
    private fun stripFakeHeader(b: ByteArray): ByteArray {
        // Data too short for three packets, or already starting with a sync byte, is returned
        // untouched.
        if (b.size < 188 * 3 || b[0] == 0x47.toByte()) return b
        val head = String(b, 0, minOf(b.size, 64), Charsets.ISO_8859_1)
        if (head.contains("ftyp") || head.contains("moof") || head.contains("styp") || head.contains("moov")) return b
        // Capping at size - 377 keeps b[i + 376] in bounds. At most the first 8192 offsets are
        // scanned.
        val limit = minOf(b.size - 188 * 2 - 1, 8192)
        for (i in 0 until limit) {
            if (b[i] == 0x47.toByte() && b[i + 188] == 0x47.toByte() && b[i + 376] == 0x47.toByte()) {
                return if (i == 0) b else b.copyOfRange(i, b.size)
            }
        }
        return b
    }

    private fun isPlaylist(b: ByteArray): Boolean {
        var i = 0
        // A UTF-8 byte order mark is skipped before checking for #EXTM3U.
        if (b.size >= 3 && b[0] == 0xEF.toByte() && b[1] == 0xBB.toByte() && b[2] == 0xBF.toByte()) i = 3
        return b.size >= i + 7 && String(b, i, 7, Charsets.US_ASCII) == "#EXTM3U"
    }

    private fun join(base: String, ref: String): String {
        if (ref.startsWith("http://") || ref.startsWith("https://")) return ref
        val u = runCatching { URI(base) }.getOrNull() ?: return ref
        // A ref starting with '/' keeps only the base's scheme and authority.
        if (ref.startsWith("/")) return "${u.scheme}://${u.authority}$ref"
        // The proxy wraps the real origin in `?url=`; a relative ref is
        // resolved against that inner URL and re-wrapped.
        val query = u.rawQuery
        if (u.path.startsWith("/api/hls-proxy") && query != null) {
            val params = query.split("&").mapNotNull {
                val kv = it.split("=", limit = 2)
                if (kv.size == 2) kv[0] to URLDecoder.decode(kv[1], "UTF-8") else null
            }.toMap().toMutableMap()
            val inner = params["url"] ?: return ref
            params["url"] = runCatching { URI(inner).resolve(ref).toString() }.getOrDefault(ref)
            val qs = params.entries.joinToString("&") { (k, v) ->
                "$k=" + URLEncoder.encode(v, "UTF-8")
            }
            return "${u.scheme}://${u.authority}${u.path}?$qs"
        }
        return runCatching { u.resolve(ref).toString() }.getOrDefault(ref)
    }

    private fun attr(line: String, name: String): String? {
        // The value is either quoted, which may hold commas, or runs up to the next comma.
        val m = Regex("$name=(\"([^\"]*)\"|([^,]*))").find(line) ?: return null
        return m.groupValues[2].ifEmpty { m.groupValues[3] }
    }

    /** Highest-bandwidth variant of a master playlist (or the url itself). */
    private fun pickVariant(url: String, text: String): String {
        if ("#EXT-X-STREAM-INF" !in text) return url
        val lines = text.lines()
        var best: Pair<Long, String>? = null
        for (i in lines.indices) {
            val l = lines[i]
            if (l.startsWith("#EXT-X-STREAM-INF")) {
                val bw = attr(l, "BANDWIDTH")?.toLongOrNull() ?: 0L
                val uri = lines.drop(i + 1).firstOrNull { it.isNotBlank() && !it.startsWith("#") }
                    ?: continue
                // Strictly greater, so among equal bandwidths the first variant listed wins.
                if (best == null || bw > best.first) best = bw to join(url, uri.trim())
            }
        }
        return best?.second ?: url
    }

    private fun parseMedia(url: String, text: String): Triple<List<Segment>, String?, Boolean> {
        val segs = ArrayList<Segment>()
        var keyUrl: String? = null; var keyIv: ByteArray? = null; var map: String? = null
        var seq = 0L; var fmp4 = false
        for (raw in text.lines()) {
            val l = raw.trim()
            if (l.startsWith("#EXT-X-MEDIA-SEQUENCE:")) seq = l.substringAfter(':').trim().toLongOrNull() ?: 0
            else if (l.startsWith("#EXT-X-KEY:")) {
                val method = attr(l, "METHOD") ?: "NONE"
                if (method == "NONE") { keyUrl = null; keyIv = null }
                else if (method == "AES-128") {
                    keyUrl = attr(l, "URI")?.let { join(url, it) }
                    keyIv = attr(l, "IV")?.let { iv ->
                        val hex = iv.removePrefix("0x").removePrefix("0X").padStart(32, '0')
                        ByteArray(16) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
                    }
                } else throw IllegalStateException("Cifrado no soportado: $method")
            } else if (l.startsWith("#EXT-X-MAP:")) {
                map = attr(l, "URI")?.let { join(url, it) }; fmp4 = true
            } else if (l.isNotEmpty() && !l.startsWith("#")) {
                // Each media line takes the current key and IV and the next sequence number,
                // counting up from #EXT-X-MEDIA-SEQUENCE.
                segs.add(Segment(join(url, l), keyUrl, keyIv, seq++))
            }
        }
        return Triple(segs, map, fmp4)
    }

    private fun decrypt(data: ByteArray, key: ByteArray, iv: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        return c.doFinal(data)
    }

    /**
     * Characters not allowed in file names become spaces, runs of whitespace collapse to one, and
     * the name is cut to 120 characters.
     */
    private fun safeName(s: String) =
        s.replace(Regex("[\\\\/:*?\"<>|]+"), " ").replace(Regex("\\s+"), " ").trim().take(120)

    /** Try each source until one downloads to completion. */
    private fun run(job: DownloadJob) {
        if (isCancelled(job)) return
        job.state = "running"
        val info = PlayData.resolve(job.id, job.season, job.episode)
        val sources = info?.servers ?: emptyList()
        if (sources.isEmpty()) throw IllegalStateException("No hay fuentes disponibles para descargar")

        var lastErr: Exception? = null
        for (src in sources) {
            if (isCancelled(job)) return
            try {
                val url = localUrl(src.url)
                // The first bytes (room for a byte order mark and #EXTM3U) decide the path: a
                // playlist is read whole and goes to HLS, anything else to the progressive download.
                val first = fetchBytes(url, limit = 10)
                if (isPlaylist(first)) {
                    downloadHls(job, url, String(fetchBytes(url)))
                } else {
                    downloadProgressive(job, url, first)
                }
                // A paused download stays paused.
                if (isCancelled(job)) return
                job.progress = 1f
                job.state = "done"
                return
            } catch (e: Exception) {
                // A pause that interrupts a source is not treated as a failure, and no further
                // sources are tried.
                if (isCancelled(job)) return
                lastErr = e
                System.err.println("[arvix-dl] ${job.key} source failed (${src.name}): $e")
            }
        }
        throw lastErr ?: IllegalStateException("No se pudo descargar")
    }

    private fun targetFile(job: DownloadJob, ext: String): File {
        // The path is fixed on first use, so a resume writes to the same .part even if the title
        // changes.
        if (job.file.isNotBlank()) return File(job.file)
        val name = safeName(if (job.subtitle.isNotBlank()) "${job.title} - ${job.subtitle}" else job.title)
        val out = File(dir, "$name.$ext")
        job.file = out.absolutePath
        return out
    }

    private fun downloadHls(job: DownloadJob, masterUrl: String, masterText: String) {
        val mediaUrl = pickVariant(masterUrl, masterText)
        // The media playlist is fetched again only when a variant was picked from a master
        // playlist.
        val mediaText = if (mediaUrl == masterUrl) masterText else String(fetchBytes(mediaUrl))
        val (segs, map, fmp4) = parseMedia(mediaUrl, mediaText)
        if (segs.isEmpty()) throw IllegalStateException("Lista de reproducción vacía")

        val out = targetFile(job, if (fmp4) "mp4" else "ts")
        val part = File(out.absolutePath + ".part")
        job.total = segs.size

        // Resume only when the .part holds at least the bytes this job last
        // recorded and some, but not all, segments are done; otherwise start clean.
        val resume = if (part.isFile && job.done in 1 until segs.size &&
            part.length() >= job.bytes && job.bytes > 0L) job.done else 0
        if (resume == 0) {
            part.delete()
            job.bytes = 0L; job.done = 0
        }

        val keys = HashMap<String, ByteArray>()
        RandomAccessFile(part, "rw").use { f ->
            if (resume > 0) f.setLength(job.bytes) // drop anything past the last complete segment
            f.seek(if (resume > 0) job.bytes else 0L)
            // Init section only when starting clean (a resume already has it).
            if (resume == 0 && map != null) {
                val initBytes = fetchBytes(map)
                f.write(initBytes); job.bytes += initBytes.size
            }
            // The next segment is fetched while the current one is written.
            var ahead: Future<ByteArray>? = null
            for (i in resume until segs.size) {
                // The prefetch is cancelled too, so a pause leaves no fetch running for this job.
                if (isCancelled(job)) { ahead?.cancel(true); job.state = "paused"; return }
                val s = segs[i]
                // On every pass after the first, the segment prefetched on the last pass becomes
                // current, so each segment is requested only once.
                val current = ahead ?: lanes.submit<ByteArray> { fetchSegment(s.url) }
                val nxt = i + 1
                ahead = if (nxt < segs.size) lanes.submit<ByteArray> { fetchSegment(segs[nxt].url) } else null
                var data = try {
                    current.get()
                } catch (e: ExecutionException) {
                    ahead?.cancel(true); throw (e.cause as? Exception ?: e)
                }
                s.keyUrl?.let { ku ->
                    val key = keys.getOrPut(ku) { fetchBytes(ku) }
                    // Without an explicit IV the media sequence number is used, big-endian.
                    val iv = s.iv ?: ByteArray(16).also { iv -> var n = s.seq
                        // The sequence number fills the last 8 bytes, big-endian. Seq 5 gives
                        // iv[15] = 5 with all other bytes zero.
                        for (k in 0 until 8) { iv[15 - k] = (n and 0xff).toByte(); n = n shr 8 } }
                    data = decrypt(data, key, iv)
                }
                f.write(data); job.bytes += data.size
                job.done = i + 1
                job.progress = (i + 1).toFloat() / segs.size
                // Only every tenth segment triggers a save, so a crash may leave done and bytes
                // behind the .part file; the resume check above accepts a longer file.
                if ((i + 1) % 10 == 0) save() // periodic checkpoint
            }
        }
        // The target is deleted first so that renameTo is not blocked by an existing file of the
        // same name.
        out.delete()
        if (!part.renameTo(out)) throw IllegalStateException("No se pudo guardar el archivo")
    }

    private fun downloadProgressive(job: DownloadJob, url: String, first: ByteArray) {
        val ext = when {
            url.contains(".mkv", true) -> "mkv"
            url.contains(".webm", true) -> "webm"
            else -> "mp4"
        }
        val out = targetFile(job, ext)
        val part = File(out.absolutePath + ".part")
        // A total of 0 marks a download with no segment count.
        job.total = 0

        val req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofHours(6))
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36")
            .GET().build()
        val resp = Sidecar.http.send(req, HttpResponse.BodyHandlers.ofInputStream())
        if (resp.statusCode() !in 200..299) {
            resp.body().close(); throw IllegalStateException("HTTP ${resp.statusCode()}")
        }
        val length = resp.headers().firstValueAsLong("content-length").orElse(-1L)
        job.bytes = 0L
        resp.body().use { input ->
            FileOutputStream(part).use { fos ->
                val buf = ByteArray(256 * 1024)
                while (true) {
                    if (isCancelled(job)) { job.state = "paused"; return }
                    val n = input.read(buf); if (n < 0) break
                    fos.write(buf, 0, n); job.bytes += n
                    // Progress stops at 0.999 here. Only run() sets 1 once the file is in place.
                    if (length > 0) job.progress = (job.bytes.toFloat() / length).coerceIn(0f, 0.999f)
                }
            }
        }
        out.delete(); if (!part.renameTo(out)) throw IllegalStateException("No se pudo guardar el archivo")
    }
}
