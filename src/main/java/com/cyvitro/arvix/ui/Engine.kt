/*
 * Keeps the app's shared Compose state in one singleton and routes UI commands to loading, search,
 * detail, library, playback and download actions. load and refresh fetch HomeData off the UI
 * thread, apply items and net on the Swing thread through invokeAndWait, then warm items and
 * resolve library extras in the background. The data property recomputes AppData from net, watch
 * progress, the library and the adults flag, and adds a "mylist" row to the home rows when needed.
 * Search and detail each keep one running job, and starting a new one cancels the old one.
 */
package com.cyvitro.arvix.ui

import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.cyvitro.arvix.net.Downloads
import com.cyvitro.arvix.net.Episode
import com.cyvitro.arvix.net.HomeData
import com.cyvitro.arvix.net.Item
import com.cyvitro.arvix.net.Library
import com.cyvitro.arvix.net.Row
import com.cyvitro.arvix.net.Translator
import com.cyvitro.arvix.net.WatchProgress
import java.util.concurrent.ConcurrentHashMap
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

object Engine {
    /**
     * SupervisorJob keeps one failed child from cancelling the others, and launches with no
     * dispatcher of their own run on the Swing thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Swing)

    /**
     * Filled only through put, which skips blank ids and stores each item with a translated
     * synopsis.
     */
    val items = mutableStateMapOf<String, Item>()

    var net by mutableStateOf<com.cyvitro.arvix.net.AppData?>(null); private set
    var catalogReady by mutableStateOf(false); private set
    var adults by mutableStateOf(false); private set
    var search by mutableStateOf(SearchData()); private set
    var detail by mutableStateOf<DetailData?>(null)
    /**
     * The timestamp makes a repeated text a new value, so it shows again.
     */
    var toast by mutableStateOf<Pair<Long, String>?>(null); private set

    val pendingDownloads = mutableStateMapOf<String, String>()
    /**
     * Keyed by episode id, and read by play, the download command and episodesOf.
     */
    val episodes = ConcurrentHashMap<String, Episode>()
    /**
     * Maps an episode id to the id of the item that owns it, which is how episodesOf groups
     * episodes.
     */
    val episodeOwner = ConcurrentHashMap<String, String>()

    var launcher: ((PlayRequest) -> Unit)? = null
    var playerOpen by mutableStateOf(false)

    private var searchJob: Job? = null
    private var detailJob: Job? = null

    /**
     * derivedStateOf recomputes only when snapshot state it reads changes, such as net, adults or
     * items read through item().
     */
    private val dataState: State<AppData> = derivedStateOf {
        val n = net
        // Order follows WatchProgress.getIds(); ids without an entry are skipped.
        val prog = WatchProgress.getIds().mapNotNull { id ->
            val e = WatchProgress.entries[id] ?: return@mapNotNull null
            Progress(id, e.pct, e.leftMin, e.episodeId)
        }
        val lib = Library.list.toList()
        if (n == null) {
            AppData(progress = prog, library = lib, favChannels = Library.favChannels.toList(), adults = adults)
        } else {
            val rows = n.rows.mapValues { entry ->
                var r = fillRows(prog, lib, entry.value)
                // Position example: with rows [hero, live, popular] the live row is at 1, so
                // "mylist" goes in at 2. With no live row and 5 rows it also goes in at min(2, 5)
                // = 2, and with no rows it goes in at 0.
                if (entry.key == "home" && lib.isNotEmpty() && r.none { it.key == "mylist" }) {
                    // "Mi lista" goes right after the live row, or third when there is none
                    val at = r.indexOfFirst { it.type == "live" }
                        .let { if (it < 0) minOf(2, r.size) else it + 1 }
                    r = r.toMutableList().also {
                        it.add(at, Row("mylist", "Mi lista", "poster", lib.filter { l -> item(l) != null }))
                    }
                }
                r
            }
            AppData(
                n.ready, rows, n.hero, n.popular, prog, lib, n.channels,
                Library.favChannels.toList(), adults
            )
        }
    }

    val data: AppData get() = dataState.value

    /**
     * items is checked first, and Library.extraItems is used only for ids missing from it.
     */
    fun item(id: String): Item? = items[id] ?: Library.extraItems[id]

    fun put(list: Collection<Item>) {
        for (it in list) {
            if (it.id.isNotBlank()) items[it.id] = it.copy(synopsis = Translator.tr(it.synopsis))
        }
    }

    /**
     * Returns false when HomeData.load gives null or no rows. It must not run on the Swing thread,
     * because invokeAndWait throws there. The call blocks until catalogReady is set, so a caller
     * sees it true once this returns true.
     */
    fun load(): Boolean {
        // Called off the UI thread; state changes are posted to it.
        val n = HomeData.load() ?: return false
        if (n.rows.isEmpty()) return false
        val its = n.items.values.toList()
        SwingUtilities.invokeAndWait {
            put(its); net = n; catalogReady = true
        }
        // Warming and resolving extras happen after load has returned, so they do not delay it.
        scope.launch(Dispatchers.IO) {
            try {
                warmAndPut(n, its)
                Library.resolveExtras(its)
            } catch (_: Exception) {}
        }
        return true
    }

    /**
     * Unlike load, this never sets catalogReady. A null load ends silently, but an empty row set
     * shows a toast.
     */
    fun refresh() {
        scope.launch(Dispatchers.IO) {
            try {
                val n = HomeData.load() ?: return@launch
                if (n.rows.isEmpty()) {
                    showToast("Error de conexión")
                    return@launch
                }
                val its = n.items.values.toList()
                SwingUtilities.invokeAndWait { put(its); net = n }
                warmAndPut(n, its)
                Library.resolveExtras(its)
            } catch (_: Exception) {}
        }
    }

    /**
     * The toast is cleared after two seconds only if its text is unchanged. If "A" is shown at 0 s
     * and again at 1.5 s, the first coroutine clears it at 2 s.
     */
    fun showToast(text: String) {
        scope.launch {
            toast = System.currentTimeMillis() to text
            delay(2000)
            if (toast?.second == text) toast = null
        }
    }

    /** Drops the shown detail sheet; openDetail puts its placeholder back. */
    fun clearDetail() { detail = null }

    private suspend fun postToast(text: String) {
        Engine.toast = System.nanoTime() to text
    }

    /**
     * q is the raw text kept in SearchData, and query is its trimmed form that is sent to the
     * server.
     */
    private suspend fun fetchSearch(q: String, query: String) {
        val r = withContext(Dispatchers.IO) { runSearchQuery(query) }
        // A null result still sets searching to false, so a failed fetch does not leave the search
        // spinning.
        if (r == null) { Engine.search = SearchData(q, searching = false); return }
        Engine.put(r.items)
        withContext(Dispatchers.IO) { warmSynopses(r) }
        // Items are put before and again after warmSynopses, so the store holds them at both stages.
        Engine.put(r.items)
        Engine.search = SearchData(q, r.items.map { it.id }, r.channels, false)
    }

    /**
     * The arguments come from pairs, and a later duplicate key wins. Commands that read "id" with
     * a plain cast throw if it is missing or not a String.
     */
    fun cmd(name: String, vararg pairs: Pair<String, Any?>) {
        val a = pairs.toMap()
        when (name) {
            "search" -> runSearch(a["q"] as? String ?: "")
            "detail" -> openDetail(a["id"] as String)
            "detailSeason" -> {}
            "toggleLibrary" -> item(a["id"] as String)?.let(Library::toggle)
            "play" -> play(a["id"] as String, a["ep"] as? String, a["fromStart"] as? Boolean ?: false)
            "playChannel" -> playChannel(a["id"] as String)
            "download" -> {
                val id = a["id"] as String
                // An unknown or absent episode gives season 0, number 0 and an empty label. Season
                // 2, episode 5 gives the label "T2 E5".
                val ep = (a["ep"] as? String)?.let(episodes::get)
                // An unknown item returns from cmd without a toast.
                val it = item(id) ?: return
                val label = ep?.let { e -> "T${e.season} E${e.number}" } ?: ""
                Downloads.start(it, ep?.season ?: 0, ep?.number ?: 0, label)
                showToast("Descarga iniciada")
            }
            "toggleFavChannel" -> Library.toggleFav(a["id"] as String)
            "setAdults" -> adults = a["on"] as? Boolean ?: false
            "clearHistory" -> WatchProgress.clear()
            "refresh" -> refresh()
        }
    }

    /**
     * The loading placeholder appears at once, before any fetch.
     */
    private fun openDetail(id: String) {
        detailJob?.cancel()
        detail = DetailData(id, emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), true)
        detailJob = scope.launch {
            try {
                com.cyvitro.arvix.ui.openDetail(id)
            } catch (_: Exception) {
                // Cancelling the job also lands here. The id check keeps a newer detail sheet from
                // losing its loading flag.
                val d = detail
                if (d != null && d.id == id) detail = d.copy(loading = false)
            }
        }
    }

    private fun runSearch(q: String) {
        searchJob?.cancel()
        val t = q.trim()
        // The length is checked after trimming, so " a " resets the search.
        if (t.length < 2) {
            search = SearchData()
            return
        }
        // Old ids stay only when q exactly matches the previous query, so the same query keeps its
        // results visible while it runs again.
        search = SearchData(q = q, ids = if (search.q == q) search.ids else emptyList(), searching = true)
        searchJob = scope.launch {
            try {
                fetchSearch(q, t)
            } catch (_: Exception) {}
        }
    }

    /**
     * Only channels in the current data can be played, and an unknown id does nothing.
     */
    private fun playChannel(id: String) {
        val ch = data.channels.firstOrNull { it.id == id } ?: return
        launcher?.invoke(PlayRequest(ch.id, ch.name, "live"))
    }

    private fun play(id: String, episodeId: String?, fromStart: Boolean) {
        val it = item(id) ?: return
        val prevEntry = WatchProgress.entries[id]
        // Resumes from the saved position unless fromStart is set or there is no progress entry.
        val startMs = if (fromStart) 0L else (prevEntry?.posMs ?: 0L)
        if (it.isMovie) {
            launcher?.invoke(PlayRequest(id, it.title, "movie", startMs = startMs))
            return
        }
        // An explicit episode comes first, then the episode last recorded in progress.
        val ep = (episodeId?.let(episodes::get))
            ?: (prevEntry?.episodeId?.let(episodes::get))
        if (ep != null) {
            launcher?.invoke(
                PlayRequest(
                    id, it.title, "series", "T${ep.season}:E${ep.number} · ${ep.title.ifBlank { "Capítulo ${ep.number}" }}",
                    ep.season, ep.number, ep.id,
                    if (ep.id == prevEntry?.episodeId) startMs else 0L
                )
            )
            return
        }
        // No known episode yet: load the series and start from its first one
        scope.launch {
            try {
                com.cyvitro.arvix.ui.play(id, it)
            } catch (_: Exception) {}
        }
    }

    /**
     * Season 0 sorts after every other season, so seasons 0, 1, 2 come out in the order 1, 2, 0,
     * and episode number breaks ties.
     */
    fun episodesOf(id: String): List<Episode> =
        episodes.values.filter { episodeOwner[it.id] == id }
            .sortedWith(compareBy({ if (it.season == 0) Int.MAX_VALUE else it.season }, { it.number }))

    /**
     * The continue row follows progress order, and both rebuilt rows drop ids that item() cannot
     * find.
     */
    private fun fillRows(prog: List<Progress>, lib: List<String>, rows: List<Row>) = rows.map { r ->
        when {
            r.type == "continue" -> r.copy(ids = prog.map { it.id }.filter { item(it) != null })
            r.key == "mylist" -> r.copy(ids = lib.filter { item(it) != null })
            else -> r
        }
    }
}

/** Request size for catalog images: poster 342 / wide 780 / otherwise 1280. TMDB → w<size>.
 * Amazon (_V1_…_.jpg/png) → rewrite the size token. */
fun sizedImage(url: String?, kind: String): String {
    if (url.isNullOrBlank()) return ""
    val sz = if (kind == "poster") "342" else if (kind == "wide") "780" else "1280"

    // "x._V1_SX300.jpg" becomes "x._V1_QL75_UX342_.jpg" for a poster. A URL without that token is
    // left unchanged.
    if (url.contains("m.media-amazon.com/images/")) {
        return url.replace(Regex("\\._V1_.*\\.(jpg|png)$", RegexOption.IGNORE_CASE),
            "._V1_QL75_UX${sz}_.$1")
    }
    // For a wide image, "image.tmdb.org/t/p/original/a.jpg" becomes
    // "image.tmdb.org/t/p/w780/a.jpg". Other hosts pass through unchanged.
    return url.replace(Regex("(image\\.tmdb\\.org/t/p/)(original|w\\d+)/"), "$1w${sz}/")
}
