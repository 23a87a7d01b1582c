package com.cyvitro.arvix.net

import androidx.compose.runtime.mutableStateMapOf
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.io.readText
import kotlin.io.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/** Translate-on-view: UI chrome + metadata and any query whose whole-input
 *  language is English → Español. Free Google gtx endpoint, no key. Cache is
 *  persisted; first sighting returns the original instantly, swaps in the
 *  Spanish on the next recomposition once the batch resolves.
 *
 *  Translations are flushed in chunks. Every uncached string gets enqueued
 *  and the worker drains the queue in batches of up to [BATCH] items per
 *  HTTP call (joined with `\n@@N@@\n` separators).                          */
object Translator {
    private val map = mutableStateMapOf<String, String>()        // original -> Spanish (observed)
    private val queue = ConcurrentLinkedQueue<String>()
    private val queued = HashSet<String>()                       // dedupe enqueued so we never double-send
    private val flushLock = Mutex()
    @Volatile private var flushScheduled = false
    @Volatile private var loaded = false
    private val EN = Regex("\\b(the|and|of|to|is|his|her|their|with|when|who|after|for|an?|in|on|from|must|they|while|world|life)\\b", RegexOption.IGNORE_CASE)
    private val ES = Regex("\\b(el|la|los|las|del|que|y|en|una?|con|por|para|su|sus|se|es|al|como|pero|tras)\\b", RegexOption.IGNORE_CASE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val cacheFile by lazy { File(System.getProperty("user.home"), ".arvix").apply { mkdirs() }.let { dir -> File(dir, "tr-cache.json") } }
    private const val BATCH = 48        // strings per HTTP call

    private fun load() {
        // The flag is set before reading, so a failed parse is not retried. Entries read before
        // the failure stay in the map.
        if (loaded) return; loaded = true
        runCatching {
            if (cacheFile.exists()) {
                val o = JSONObject(cacheFile.readText())
                for (k in o.keys()) map[k] = o.getString(k)
            }
        }
    }
    private fun persist() {
        runCatching { cacheFile.writeText(JSONObject().apply { map.forEach { (k, v) -> put(k, v) } }.toString()) }
    }

    /** Stopword-count English detector. Text with Spanish accents or
     *  punctuation is rejected unless English stopwords outnumber Spanish
     *  ones. Strings < 4 chars are never treated as English. */
    fun looksEnglish(text: String): Boolean {
        // Strings under four characters are never sent for translation.
        if (text.length < 4) return false
        val en = EN.findAll(text).count()
        val es = ES.findAll(text).count()
        // Accents only veto when Spanish stopwords are at least as many. "The niño" has en=1, es=0
        // and still counts as English.
        if (Regex("[áéíóúñ¿¡]", RegexOption.IGNORE_CASE).containsMatchIn(text) && es >= en) return false
        // A tie with hits on both sides is not English: "of la" gives en=1, es=1, so false.
        return en > es || (en > 0 && es == 0)
    }

    /** Returns the Spanish if cached, else the original text. Enqueues the
     *  string for batched translation when it looks English. Safe to call from
     *  any composable; the returned value updates on the next recompose after
     *  the server responds. */
    fun tr(text: String): String {
        if (text.isBlank()) return text
        load()
        map[text]?.let { return it }
        if (looksEnglish(text)) enqueue(text)
        return text
    }

    private fun enqueue(text: String) {
        // HashSet is not thread-safe, so callers from any thread go through this lock. A string
        // already enqueued is never added twice.
        synchronized(queued) { if (!queued.add(text)) return }
        queue.add(text)
        scheduleFlush()
    }

    /** One tick at a time. Coalesces a burst of recompositions into a single
     *  drain of the queue. */
    private fun scheduleFlush() {
        if (flushScheduled) return
        // The flag is set before launch so calls during the burst return early. The finally block
        // clears it even if a batch throws.
        flushScheduled = true
        scope.launch {
            flushLock.withLock {
                try {
                    delay(120)                                   // let the burst settle first
                    while (queue.isNotEmpty()) {
                        val batch = ArrayList<String>(BATCH)
                        while (batch.size < BATCH && queue.isNotEmpty()) queue.poll()?.let { batch.add(it) }
                        if (batch.isEmpty()) break
                        val out = translateBatch(batch)
                        var changed = false
                        for (i in batch.indices) {
                            val t = out.getOrNull(i)
                            // A missing or blank translation leaves the key unmapped, so tr keeps
                            // returning the original.
                            if (!t.isNullOrBlank()) { map[batch[i]] = t; changed = true }
                        }
                        if (changed) persist()
                        delay(80)                                // gentle pacing between batches
                    }
                } finally { flushScheduled = false }
                // A string enqueued after the loop saw an empty queue, but before the flag was
                // cleared, gets a flush of its own.
                if (queue.isNotEmpty()) scheduleFlush()
            }
        }
    }

    /** Pre-warms the cache for a known list. One HTTP call per BATCH. */
    suspend fun warm(texts: List<String>) {
        load()
        val todo = texts.filter { it.isNotBlank() && looksEnglish(it) && map[it] == null }.distinct()
        if (todo.isEmpty()) return
        var changed = false
        var i = 0
        while (i < todo.size) {
            // 100 items give batches 0–47, 48–95 and 96–99.
            val batch = todo.subList(i, minOf(i + BATCH, todo.size))
            val out = translateBatch(batch)
            for (j in batch.indices) {
                val t = out.getOrNull(j)
                if (!t.isNullOrBlank()) { map[batch[j]] = t; changed = true }
            }
            i += BATCH
        }
        if (changed) persist()
    }

    /** Translates a list of strings to Spanish in ONE gtx request. The strings
     *  are joined with `\n@@N@@\n` separators before the round-trip and split
     *  back on the response. Slots the response leaves empty are null; if the
     *  number of markers doesn't match, every slot is null. */
    private fun translateBatch(texts: List<String>): List<String?> {
        if (texts.isEmpty()) return emptyList()
        // The first text carries no marker, since slot 0 is whatever precedes marker 1. For ["a",
        // "b", "c"] this gives "a\n@@1@@\nb\n@@2@@\nc".
        val joined = texts.mapIndexed { i, t -> if (i == 0) t else "@@$i@@\n$t" }.joinToString("\n")
        return try {
            val body = "q=" + java.net.URLEncoder.encode(joined, "UTF-8")
            val req = HttpRequest.newBuilder()
                .uri(URI.create((System.getenv("ARVIX_TRANSLATE_URL")?.takeIf { it.isNotBlank() } ?: "https://translate.googleapis.com/translate_a/single") + "?client=gtx&sl=auto&tl=es&dt=t"))
                .timeout(Duration.ofSeconds(15))
                .header("content-type", "application/x-www-form-urlencoded;charset=UTF-8")
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build()
            val resp = Sidecar.http.send(req, HttpResponse.BodyHandlers.ofString())
            // A non-2xx status yields all nulls, leaving those strings uncached.
            if (resp.statusCode() !in 200..299) return texts.map { null }
            val root = JSONArray(resp.body())
            val seg = root.optJSONArray(0) ?: return texts.map { null }
            val sb = StringBuilder()
            // Each entry of root[0] is a segment whose element 0 holds translated text. Segments
            // are concatenated in order to rebuild the whole output.
            for (i in 0 until seg.length()) seg.optJSONArray(i)?.optString(0)?.let { sb.append(it) }
            val full = sb.toString()
            // Whitespace inside a marker is allowed, so "@@ 2 @@" still matches.
            val rx = Regex("@@\\s*(\\d+)\\s*@@")
            val out = arrayOfNulls<String>(texts.size)
            val matches = rx.findAll(full).toList()
            if (matches.isEmpty()) { out[0] = full.trim().ifBlank { null } } else {
                // before the first marker = slot 0
                out[0] = full.substring(0, matches[0].range.first).trim().ifBlank { null }
                for (m in matches.indices) {
                    val idx = matches[m].groupValues[1].toIntOrNull() ?: continue
                    val start = matches[m].range.last + 1
                    val end = if (m + 1 < matches.size) matches[m + 1].range.first else full.length
                    // Marker numbers outside 1 until size are ignored. A repeated number
                    // overwrites the earlier slot.
                    if (idx in 1 until texts.size) out[idx] = full.substring(start, end).trim().ifBlank { null }
                }
            }
            // a marker count that doesn't match means the split can't be trusted
            if (matches.size != texts.size - 1) return texts.map { null }
            out.toList()
        } catch (_: Exception) { texts.map { null } }
    }
}
