/*
 * Checks the rules behind several app objects without a UI. It covers when watch progress is
 * recorded and whether it persists, settings written to settings.json, English detection and
 * translation through FakeSidecar, update verdicts from manifests, and refusal of a manifest
 * signed by a foreign key. FakeSidecar starts first because it wipes the home folders and serves
 * the translation and update responses.
 */
package com.cyvitro.arvix.net

import com.cyvitro.arvix.FakeSidecar
import com.cyvitro.arvix.waitUntil
import java.io.File
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** The rules the jobs rest on: progress, settings, translation and update verdicts. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RulesTest {
    @BeforeAll
    fun boot() = FakeSidecar.start()

    @Test
    fun watchProgressRecordsOnlyBetweenStartAndEnd() {
        // 10 s into a 600 s title records nothing. At 300 s, pct is 0.5 and leftMin is (600,000 −
        // 300,000) / 60,000 = 5.
        WatchProgress.record("a", 10_000, 600_000, null)
        assertNull(WatchProgress.entries["a"])
        WatchProgress.record("a", 300_000, 600_000, "e1")
        assertEquals(0.5f, WatchProgress.entries["a"]!!.pct)
        assertEquals(5, WatchProgress.entries["a"]!!.leftMin)
        // Clearing and reloading proves the entry and its episode id were persisted.
        WatchProgress.entries.clear(); WatchProgress.load()
        assertEquals("e1", WatchProgress.entries["a"]!!.episodeId)
        // At 580 s, 20 s before the end, the existing entry is removed.
        WatchProgress.record("a", 580_000, 600_000, "e1")
        assertNull(WatchProgress.entries["a"])
    }

    @Test
    fun settingsAreWrittenForTheNextStart() {
        Settings.load()
        // The starting value is read so the test works whichever mode is saved. hideTaskbar true
        // is written as "tv" and false as "window".
        val tv = Settings.hideTaskbar
        Settings.toggleTaskbar(); Settings.togglePlayFullscreen(); Settings.toggleAdults()
        val j = JSONObject(File(Sidecar.appDir, "settings.json").readText())
        assertEquals(if (tv) "window" else "tv", j.getString("mode"))
        assertEquals(Settings.adults, j.getBoolean("adults"))
        Settings.load()
        assertEquals(!tv, Settings.hideTaskbar)
    }

    @Test
    fun translatorDetectsEnglishAndTranslatesThroughTheEndpoint() {
        // A sentence with Spanish words but English function words counts as English. The short
        // inputs "of la" and "the" do not.
        assertTrue(Translator.looksEnglish("The niño and the sea"))
        assertFalse(Translator.looksEnglish("El niño y el mar"))
        assertFalse(Translator.looksEnglish("of la"))
        assertFalse(Translator.looksEnglish("the"))
        val s = "When the city sleeps, the thief must run."
        // The first call returns the input unchanged; a later call returns the sidecar's "[es] "
        // result.
        assertEquals(s, Translator.tr(s))
        assertTrue(waitUntil { Translator.tr(s) == "[es] $s" })
        val batch = (1..50).map { "The man number $it walks with his dog." }
        // After warm finishes, all 50 lines translate on the first tr call.
        runBlocking { Translator.warm(batch) }
        assertTrue(batch.all { Translator.tr(it) == "[es] $it" })
    }

    private fun manifest(p: String) = JSONObject("""{"platforms":{"pc":$p}}""")

    @Test
    fun updateVerdictsFollowTheManifest() {
        // Missing parts compare as zero, and "1.0-beta" sorts below "1.0.1".
        assertEquals(0, Updates.compareVersions("8.0", "8.0.0"))
        assertEquals(1, Updates.compareVersions("8.1", "8.0.9"))
        assertEquals(-1, Updates.compareVersions("1.0-beta", "1.0.1"))
        assertEquals("8.1", Updates.shortVersion("8.1.0"))
        val up = Updates.evaluate(manifest("""{"latest":"1.2.0","url":"http://u"}"""), "pc", "1.0.0")
        assertEquals(Updates.Kind.UPDATE, up.kind)
        // The file is the manifest url joined with the setup name for the latest version.
        assertEquals("http://u/Arvix-Setup-1.2.0.exe", up.file)
        // Without a skips field, 2 skips are left and the update is not hard. skips 0 makes it
        // hard.
        assertEquals(2, Updates.skipsLeft(up))
        assertFalse(Updates.isHard(up))
        val forced = Updates.evaluate(manifest("""{"latest":"1.2.0","skips":0,"notes":[" a ",""]}"""), "pc", "1.0.0")
        assertTrue(Updates.isHard(forced))
        // Notes are trimmed and blank ones are dropped.
        assertEquals(listOf("a"), forced.notes)
        assertEquals(Updates.Kind.MANDATORY,
            Updates.evaluate(manifest("""{"latest":"1.2","mandatory":true}"""), "pc", "1.0.0").kind)
        // A min above the current version, a blocked current version, or a disabled manifest each
        // give BLOCKED. A latest equal to the current version gives NONE.
        assertEquals(Updates.Kind.BLOCKED, Updates.evaluate(manifest("""{"latest":"1.2","min":"1.1"}"""), "pc", "1.0.0").kind)
        assertEquals(Updates.Kind.BLOCKED, Updates.evaluate(manifest("""{"latest":"1.0.0","blocked":["1.0.0"]}"""), "pc", "1.0.0").kind)
        assertEquals(Updates.Kind.BLOCKED,
            Updates.evaluate(JSONObject("""{"disabled":true,"platforms":{"pc":{"latest":"1.0.0"}}}"""), "pc", "1.0.0").kind)
        assertEquals(Updates.Kind.NONE, Updates.evaluate(manifest("""{"latest":"1.0"}"""), "pc", "1.0.0").kind)
    }

    @Test
    fun manifestSignedWithAnotherKeyIsRefused() {
        // A freshly generated key signs the payload, so any check against the app's own key must
        // fail.
        val kp = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val payload = """{"ts":1,"platforms":{"pc":{"latest":"9.0.0","mandatory":true}}}""".toByteArray()
        val sig = Signature.getInstance("SHA256withECDSA").apply { initSign(kp.private); update(payload) }.sign()
        val b64 = Base64.getEncoder()
        FakeSidecar.update = JSONObject().put("payload", b64.encodeToString(payload)).put("sig", b64.encodeToString(sig)).toString()
        val err = System.err
        val log = java.io.ByteArrayOutputStream()
        // stderr is captured because the refusal shows only in the log; the finally restores it
        // even if waiting fails.
        System.setErr(java.io.PrintStream(log, true))
        try {
            Updates.start()
            assertTrue(waitUntil { "update check failed" in log.toString() })
        } finally { System.setErr(err) }
        assertTrue("signature" in log.toString())
        // With no verdict and no update.json written, the refused payload was neither applied nor
        // saved.
        assertNull(Updates.verdict)
        assertFalse(File(Sidecar.appDir, "update.json").exists())
    }
}
