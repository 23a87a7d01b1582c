/*
 * Drives the shared Engine, Nav, Actions and Library singletons against FakeSidecar and checks
 * catalog rows, the saved list, detail sheets, search, back navigation and play requests. One test
 * instance serves the whole class, so boot runs once and the launched list keeps growing across
 * tests. Tests that change the saved list undo it, by toggling back or in a finally block.
 * Background work such as translation and detail loading is awaited with waitUntil polling rather
 * than assumed finished.
 */
package com.cyvitro.arvix.ui

import com.cyvitro.arvix.FakeSidecar
import com.cyvitro.arvix.loadEngine
import com.cyvitro.arvix.loadLibraries
import com.cyvitro.arvix.net.Library
import com.cyvitro.arvix.net.WatchProgress
import com.cyvitro.arvix.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** Engine and Nav against the test sidecar: catalog, Mi lista, detail, search, play requests and back. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EngineTest {
    /**
     * Collects each PlayRequest handed to Engine.launcher; accesses lock the list while the tests
     * poll its size.
     */
    private val launched = mutableListOf<PlayRequest>()

    @BeforeAll
    fun boot() {
        FakeSidecar.start()
        // Recorded before the engine loads so s1 shows in the continue row: 120_000 of 2_700_000
        // ms into s1e2.
        WatchProgress.record("s1", 120_000, 2_700_000, "s1e2")
        // Libraries load first, then the engine load must report success.
        runBlocking { loadLibraries(); assertTrue(loadEngine()) }
        // Play requests are recorded here instead of being launched.
        Engine.launcher = { synchronized(launched) { launched.add(it) } }
    }

    private fun rowKeys() = Engine.data.rows["home"]!!.map { it.key }

    @Test
    fun catalogHasRowsHeroAndContinue() {
        assertEquals(listOf("m1"), Engine.data.hero["home"])
        // There is no mylist row while the saved list is empty.
        assertEquals(listOf("live", "continue", "top"), rowKeys())
        assertTrue("s1" in Engine.data.rows["home"]!!.first { it.key == "continue" }.ids)
        assertEquals(3, Engine.data.channels.size)
        // 102 minutes of runtime gives "1h 42m".
        assertEquals("1h 42m", Engine.item("m1")!!.lengthLabel)
    }

    @Test
    fun englishSynopsisIsTranslated() {
        // Translation runs in the background, so this polls; m2 is already Spanish and stays
        // unchanged.
        assertTrue(waitUntil { Engine.item("m1")!!.synopsis.startsWith("[es] The train") })
        assertEquals("Una familia cruza el río.", Engine.item("m2")!!.synopsis)
    }

    @Test
    fun myListRowFollowsLiveAndSurvivesReload() {
        Actions.toggleLibrary("m2")
        Library.toggleFav("c2")
        // With m2 saved and c2 a favourite channel, mylist sits between live and continue.
        assertEquals(listOf("live", "mylist", "continue", "top"), rowKeys())
        // Clearing memory and reloading shows that both lists persist.
        Library.list.clear(); Library.favChannels.clear()
        Library.load()
        assertEquals(listOf("m2"), Engine.data.library)
        assertEquals(listOf("c2"), Engine.data.favChannels)
        // c2 is still a favourite, yet mylist goes away once m2 is toggled off through the command
        // path.
        Engine.cmd("toggleLibrary", "id" to "m2")
        assertEquals(listOf("live", "continue", "top"), rowKeys())
    }

    @Test
    fun myListIdMissingFromCatalogIsLoadedThroughDetail() {
        Library.list.add("gone")
        try {
            // The id was added behind the engine's back, so a reload is needed; the title then
            // arrives through a detail fetch.
            assertTrue(Engine.load())
            assertTrue(waitUntil { Engine.data.rows["home"]!!.firstOrNull { it.key == "mylist" }?.ids == listOf("gone") })
            assertEquals("Old Show", Engine.item("gone")!!.title)
        } finally {
            // Keeps the shared saved list clean for the other tests.
            Library.list.remove("gone")
        }
    }

    @Test
    fun detailLoadsSimilarCastAndEpisodes() {
        Nav.openDetail("s1")
        assertEquals(Overlay.Detail("s1"), Nav.top)
        // s1 has four episodes across seasons 0, 1 and 2.
        assertTrue(waitUntil { Engine.detail?.let { !it.loading && it.episodes.size == 4 } == true })
        val d = Engine.detail!!
        assertEquals(listOf("m2"), d.similar)
        assertEquals(listOf("m1"), d.recommended)
        assertEquals(listOf("Ana Gil"), d.cast)
        assertEquals(listOf(0, 1, 2), d.seasons)
        assertTrue(waitUntil { Engine.detail!!.episodes.any { it.title == "[es] The Storm" } })
        assertTrue(Nav.back(false))
        assertEquals(null, Nav.top)
    }

    @Test
    fun backClosesOverlaysThenCategoryThenSection() {
        Nav.go("live")
        Nav.openDetail("m2")
        Nav.push(Overlay.ViewAll("Top", listOf("m1")))
        // The detail is cleared, so going back to Detail("m2") must load it again.
        Engine.clearDetail()
        assertTrue(Nav.back(false))
        assertEquals(Overlay.Detail("m2"), Nav.top)
        assertTrue(waitUntil { Engine.detail?.let { it.id == "m2" && !it.loading } == true })
        // This pops the detail, and the next back leaves the live section for home.
        assertTrue(Nav.back(false))
        assertTrue(Nav.back(false))
        assertEquals("home", Nav.section)
        Nav.homeCat = "series"
        // With true, back keeps the series category and reports false; with false it resets the
        // category to home.
        assertFalse(Nav.back(true))
        assertTrue(Nav.back(false))
        assertEquals("home", Nav.homeCat)
        assertFalse(Nav.back(false))
    }

    @Test
    fun unknownDetailOpensEmptySheet() {
        Engine.cmd("detail", "id" to "nope")
        // An unknown id still ends in a sheet that is no longer loading and has no episodes.
        assertTrue(waitUntil { Engine.detail?.let { it.id == "nope" && !it.loading } == true })
        assertTrue(Engine.detail!!.episodes.isEmpty())
    }

    @Test
    fun searchFindsTitlesAndChannelsAndShortQueryResets() {
        Engine.cmd("search", "q" to "no")
        assertTrue(waitUntil { !Engine.search.searching && Engine.search.q == "no" })
        assertEquals(listOf("c1", "c2", "c3"), Engine.search.channels.map { it.id })
        Engine.cmd("search", "q" to "drama")
        assertTrue(waitUntil { !Engine.search.searching && Engine.search.q == "drama" })
        assertEquals(listOf("m1", "m2"), Engine.search.ids)
        // A query this short resets search to its defaults right away, with no waiting.
        Engine.cmd("search", "q" to "d ")
        assertEquals(SearchData(), Engine.search)
    }

    @Test
    fun playRequestsResumeMoviesAndStartSeriesAtFirstEpisode() {
        WatchProgress.record("m1", 90_000, 6_000_000, null)
        // The cache is emptied so that playing s1 must fetch episodes, and it starts at s1e1 even
        // though progress is on s1e2.
        Engine.episodes.clear()
        Actions.play("m1")
        Actions.play("m1", fromStart = true)
        Actions.play("s1")
        assertTrue(waitUntil { synchronized(launched) { launched.size == 3 } })
        val (resume, fromStart, series) = synchronized(launched) { launched.toList() }
        assertEquals(90_000L, resume.startMs)
        assertEquals(0L, fromStart.startMs)
        assertEquals(listOf(1, 1, "s1e1"), listOf(series.season, series.episode, series.episodeId))
        assertEquals("series", series.kind)
        Actions.playChannel("c2")
        assertTrue(waitUntil { synchronized(launched) { launched.size == 4 } })
        // Channel playback yields a live request.
        assertTrue(launched.last().live)
    }
}
