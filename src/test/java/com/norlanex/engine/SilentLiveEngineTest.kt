/*
 * Runs the engine and the model decrypter under Robolectric against the bundled assets. The engine
 * tests check that scores are 0 before init and after destroy, that init loads the models, and how
 * voting combines successive scores until reset. The decrypter tests check the plaintext output,
 * the optional zero terminator, wiping of the full buffer capacity, and rejection of files without
 * the header and of wrong keys.
 */
package com.norlanex.engine

import java.nio.ByteBuffer
import javax.crypto.AEADBadTagException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SilentLiveEngineTest {
    private val assets = RuntimeEnvironment.getApplication().assets
    private val engine = SilentLiveEngine(assets)
    private val face = SilentFaceBox(40, 40, 60, 60, 1f)

    // A 100 x 100 NV21 frame of one luma, which the stand-in scores as luma / 255.
    private fun frame(luma: Int) = ByteArray(15_000) { luma.toByte() }
    private fun score(luma: Int) = engine.detectLive(frame(luma), 100, 100, 0, face)
    private fun vote(luma: Int) = engine.detectLiveWithVoting(frame(luma), 100, 100, 0, face)

    @Test
    fun initLoadsTheShippedModels() {
        assertTrue(Component.libraryFound)
        assertTrue(engine.init())
    }

    @Test
    fun detectLiveScoresTheFrameOnlyAfterInit() {
        // Before init the score is 0 even at full luma.
        assertEquals(0f, score(255), 0f)
        engine.init()
        assertEquals(0.2f, score(51), 1e-4f)
        assertEquals(0.8f, score(204), 1e-4f)
    }

    @Test
    fun votingAveragesAndDropsTheExtremesFromFourScores() {
        engine.init()
        vote(0)
        vote(51)
        // The scores so far are 0, 0.2 and 0.4. Dropping the lowest and highest leaves 0.2. After
        // 255 adds 1.0, dropping 0 and 1.0 leaves the mean of 0.2 and 0.4, which is 0.3.
        assertEquals(0.2f, vote(102), 1e-4f)
        assertEquals(0.3f, vote(255), 1e-4f)
        engine.resetVoting()
        // After reset, the window holds only this score, so the result is the score itself.
        assertEquals(0.8f, vote(204), 1e-4f)
    }

    @Test
    fun destroyTurnsDetectionOffAndIsSafeTwice() {
        engine.init()
        engine.destroy()
        engine.destroy()
        assertEquals(0f, score(255), 0f)
        // Once the engine is destroyed, init reports failure.
        assertFalse(engine.init())
    }

    // The stand-in models' key, which stubs/liveness.c hands over, and one model's plain text.
    private val key = "13cb56a4c7c35abba069d7c320671e11".chunked(2).map { it.toInt(16).toByte() }
    private val decrypter = LivenessModelDecrypter(assets, key.toByteArray())
    private val param = "standin_2.7 params"

    @Test
    fun decrypterDecryptsIntoBytesAndDirectBuffers() {
        assertEquals(param, String(decrypter.decrypt("live/standin_2.7.param")))
        // Without trailingZero, the remaining bytes are exactly the plaintext length.
        assertEquals(param.length, decrypter.decryptDirect("live/standin_2.7.param").remaining())
        val buffer = decrypter.decryptDirect("live/standin_2.7.param", trailingZero = true)
        assertTrue(buffer.isDirect)
        assertEquals(param + "\u0000", Charsets.UTF_8.decode(buffer).toString())
    }

    @Test
    fun wipeZeroesTheWholeCapacity() {
        val buffer = ByteBuffer.allocateDirect(40_000)
        while (buffer.hasRemaining()) buffer.put(7)
        // Position 10 and limit 20 are set so the check shows that wipe zeroes all 40,000 bytes of
        // capacity, not just the remaining range.
        LivenessModelDecrypter.wipe(buffer.position(10).limit(20) as ByteBuffer)
        assertTrue((0 until buffer.capacity()).all { buffer.get(it) == 0.toByte() })
    }

    @Test
    fun decrypterRefusesFilesWithoutTheMagicAndWrongKeys() {
        // config.json is plain JSON without the expected header, so decrypt rejects it.
        assertThrows(IllegalArgumentException::class.java) { decrypter.decrypt("live/config.json") }
        val wrongKey = LivenessModelDecrypter(assets, ByteArray(16))
        // With a key other than the one the models were sealed with, authentication fails and no
        // plaintext is returned.
        assertThrows(AEADBadTagException::class.java) { wrongKey.decrypt("live/standin_2.7.bin") }
    }
}
