/*
 * Wraps a LiveDetector: init loads its model, and detectLive forwards a frame and face box only
 * after a successful load, returning 0 otherwise. detectLiveWithVoting keeps the last seven scores
 * in a sliding window and returns a smoothed average. destroy clears the ready flag, releases the
 * detector and empties the window.
 */
package com.norlanex.engine

import android.content.res.AssetManager
import android.util.Log
import androidx.annotation.Keep
import kotlin.collections.ArrayDeque

@Keep
class SilentLiveEngine(private var assetManager: AssetManager) {

    @Keep
    private var liveDetector = LiveDetector()
    @Volatile
    private var initialized = false
    private val scoreHistory = ArrayDeque<Float>(VOTE_WINDOW_SIZE)

    @Keep
    fun init(): Boolean {
        val ret = liveDetector.loadModel(assetManager)
        // Only a zero return from loadModel counts as success.
        initialized = ret == 0
        if (!initialized) {
            Log.e("Liveness", "SilentLiveEngine initialization failed: $ret")
        }
        return initialized
    }

    @Keep
    fun destroy() {
        // Cleared before release so later detectLive calls return 0 rather than reaching the
        // released detector.
        initialized = false
        liveDetector.destroy()
        resetVoting()
    }

    @Keep
    fun detectLive(
        yuv: ByteArray,
        width: Int,
        height: Int,
        orientation: Int,
        silentFaceBox: SilentFaceBox
    ): Float {
        if (!initialized) {
            Log.e("Liveness", "detectLive ignored because initialization failed")
            return 0f
        }
        return liveDetector.detect(yuv, width, height, orientation, silentFaceBox)
    }

    @Keep
    fun detectLiveWithVoting(
        yuv: ByteArray,
        width: Int,
        height: Int,
        orientation: Int,
        silentFaceBox: SilentFaceBox
    ): Float {
        val score = detectLive(yuv, width, height, orientation, silentFaceBox)

        synchronized(scoreHistory) {
            // Evicts the oldest score, so at most VOTE_WINDOW_SIZE scores are kept.
            if (scoreHistory.size >= VOTE_WINDOW_SIZE) {
                scoreHistory.removeFirst()
            }
            scoreHistory.addLast(score)

            // With enough samples, drop the lowest and highest score before averaging
            return if (scoreHistory.size < 4) {
                scoreHistory.average().toFloat()
            } else {
                val sorted = scoreHistory.sorted()
                // Trimmed mean: with scores 0.1, 0.9, 0.9, 0.9, 0.9, 0.9, 1.0, the ends are
                // dropped and the result is 0.9.
                sorted.subList(1, sorted.size - 1).average().toFloat()
            }
        }
    }

    @Keep
    fun resetVoting() {
        synchronized(scoreHistory) { scoreHistory.clear() }
    }

    @Keep
    companion object {
        const val VOTE_WINDOW_SIZE = 7
        const val LIVENESS_THRESHOLD = 0.85f
    }
}
