/*
 * Base for engine components whose init block tries to load the native Liveness library and
 * records success in a shared companion flag.
 */
package com.norlanex.engine

import androidx.annotation.Keep

@Keep
abstract class Component {
    @Keep
    companion object {
        const val tag = "Component"
        var libraryFound = false
    }

    init {
        try {
            System.loadLibrary("Liveness")
            libraryFound = true
        } catch (e: UnsatisfiedLinkError) {
            // A missing library is only printed, so construction still succeeds and libraryFound
            // stays false.
            e.printStackTrace()
        }
    }

    @Keep
    abstract fun createInstance(): Long

    @Keep
    abstract fun destroy()
}
