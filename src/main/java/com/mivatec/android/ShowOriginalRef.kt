/*
 * Binds AppState.showOriginal as a zero-argument function on the receiver, which invoke casts to
 * AppState.
 */
package com.mivatec.android

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ShowOriginalRef(receiver: Any?) : FunctionReferenceImpl(0, receiver, AppState::class.java, "showOriginal", "showOriginal()V", 0), Function0<Any?> {
    override fun invoke() {
        (receiver as AppState).showOriginal()
    }
}
