/*
 * Runs the download manager end to end against FakeSidecar. Each test starts a download, waits for
 * a final state and compares the saved file with the sidecar's own byte arrays. boot starts the
 * sidecar before the engine loads, and the per-class lifecycle lets that setup run once for all
 * tests.
 */
package com.cyvitro.arvix.net

import com.cyvitro.arvix.FakeSidecar
import com.cyvitro.arvix.loadEngine
import com.cyvitro.arvix.ui.Actions
import com.cyvitro.arvix.ui.Engine
import com.cyvitro.arvix.waitUntil
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** Downloads against the test sidecar: HLS with AES, ranged and direct files, pause and resume, an unknown title. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DownloadsTest {
    @BeforeAll
    fun boot() {
        FakeSidecar.start()
        runBlocking { assertTrue(loadEngine()) }
    }

    private fun finished(key: String): DownloadJob {
        // Waits up to 20 s for either done or error, then asserts done with the job's error as the
        // failure message.
        assertTrue(waitUntil(20_000) { Downloads.find(key)?.let { it.isDone || it.state == "error" } == true })
        return Downloads.find(key)!!.also { assertEquals("done", it.state, it.error) }
    }

    @Test
    fun hlsWithAesSegmentAndRangedSegmentIsSaved() {
        Actions.download("m1")
        val job = finished("m1")
        assertTrue(job.file.endsWith(".ts"))
        // The file must equal seg0 decrypted followed by seg1, which is larger than one 256 KiB
        // part.
        assertArrayEquals(FakeSidecar.seg0 + FakeSidecar.seg1, File(job.file).readBytes())
        Downloads.remove(job)
        assertTrue(!File(job.file).exists() && Downloads.find("m1") == null)
    }

    @Test
    fun directFileIsSavedAndKeptInTheIndex() {
        Actions.download("m2")
        val job = finished("m2")
        assertArrayEquals(FakeSidecar.clip, File(job.file).readBytes())
        // clip is 300,000 bytes, so fewer than 450,000 sent means it was not fetched twice in
        // full.
        assertTrue(FakeSidecar.clipSent.get() < FakeSidecar.clip.size * 3 / 2, "read once, not twice")
        // Clearing the in-memory list and loading again proves the finished job was kept in the
        // saved index.
        Downloads.jobs.clear()
        Downloads.load()
        assertTrue(Downloads.find("m2")!!.isDone)
    }

    @Test
    fun pausedDownloadResumesFromItsPart() {
        val job = Downloads.start(Engine.item("slow")!!)
        assertTrue(waitUntil { job.done >= 3 })
        Downloads.cancel(job)
        Thread.sleep(400)
        val at = job.done
        assertEquals("paused", job.state)
        // A job paused partway has fewer than 30 segments done and a .part file to resume from.
        assertTrue(at < 30 && File(job.file + ".part").isFile)
        Downloads.resume(job)
        Downloads.cancel(job)                   // paused and resumed before the worker sees it
        Downloads.resume(job)
        finished("slow")
        // The final state and bytes are checked again after the wait, so a leftover worker would
        // show up here.
        Thread.sleep(1000)                      // no second worker is left to overwrite the result
        assertEquals("done", job.state, job.error)
        assertArrayEquals(FakeSidecar.slow.reduce { a, b -> a + b }, File(job.file).readBytes())
    }

    @Test
    fun unknownTitleEndsInError() {
        val job = Downloads.start(Engine.item("s1")!!, 3, 9, "T3 E9")
        assertTrue(waitUntil { job.state == "error" })
        assertEquals("s1:3:9", job.key)
        assertEquals("No hay fuentes disponibles para descargar", job.error)
    }
}
