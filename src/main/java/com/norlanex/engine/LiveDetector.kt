/*
 * Wraps a native liveness detector behind a handle. Loading reads the model list from
 * live/config.json, decrypts each model's param and bin assets into direct buffers, and passes
 * them to native code. detect forwards a YUV frame and a face box and returns the native score.
 * The handle is created at construction only when the library was found, and destroy releases it
 * and sets it to zero, after which loadModel returns -1.
 */
package com.norlanex.engine

import android.content.res.AssetManager
import androidx.annotation.Keep
import com.google.gson.Gson
import java.nio.ByteBuffer

@Keep
class LiveDetector : Component() {

    // The native detector; 0 when the library is missing or after destroy.
    @Keep
    private var nativeHandler: Long = if (libraryFound) createInstance() else 0L

    // Returns 0 once every model in live/config.json is loaded.
    fun loadModel(assetManager: AssetManager): Int {
        // With no native detector, -1 is returned before any asset is opened or decrypted.
        if (nativeHandler == 0L) {
            return -1
        }
        val configs = assetManager.open("live/config.json").reader().use {
            Gson().fromJson(it, Array<ModelConfig>::class.java)
        }
        val decrypter = LivenessModelDecrypter(assetManager, nativeGetModelKey())
        val params = ArrayList<ByteBuffer>()
        val bins = ArrayList<ByteBuffer>()
        try {
            for (config in configs) {
                params.add(decrypter.decryptDirect("live/${config.name}.param", trailingZero = true))
                bins.add(decrypter.decryptDirect("live/${config.name}.bin"))
            }
            // Buffers are added in config order, so params[i] and bins[i] both belong to
            // configs[i].
            return nativeLoadModel(nativeHandler, configs, params.toTypedArray(), bins.toTypedArray())
        } finally {
            // On success and on failure, no plain model stays in these buffers.
            (params + bins).forEach { LivenessModelDecrypter.wipe(it) }
        }
    }

    /**
     * The face box edges go to native code as separate ints, and the handle is passed as is, even
     * when it is 0.
     */
    fun detect(yuv: ByteArray, width: Int, height: Int, orientation: Int, silentFaceBox: SilentFaceBox) =
        nativeDetectYuv(
            nativeHandler, yuv, width, height, orientation,
            silentFaceBox.left, silentFaceBox.top, silentFaceBox.right, silentFaceBox.bottom
        )

    @Keep
    override fun destroy() {
        // Because of this guard, calling destroy a second time does nothing.
        if (nativeHandler != 0L) {
            nativeDestroy(nativeHandler)
            nativeHandler = 0L
        }
    }

    @Keep
    external override fun createInstance(): Long

    private external fun nativeDestroy(handler: Long)

    private external fun nativeGetModelKey(): ByteArray

    private external fun nativeLoadModel(
        handler: Long, configs: Array<ModelConfig>, params: Array<ByteBuffer>, bins: Array<ByteBuffer>
    ): Int

    private external fun nativeDetectYuv(
        handler: Long, yuv: ByteArray, width: Int, height: Int, orientation: Int,
        left: Int, top: Int, right: Int, bottom: Int
    ): Float
}
