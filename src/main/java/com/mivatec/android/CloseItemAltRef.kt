/*
 * Wraps AppState.closeItem as a zero-argument function bound to the receiver, which must be an
 * AppState or invoke fails its cast.
 */
package com.mivatec.android

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class CloseItemAltRef(receiver: Any?) : FunctionReferenceImpl(0, receiver, AppState::class.java, "closeItem", "closeItem()V", 0), Function0<Any?> {
    override fun invoke() {
        (receiver as AppState).closeItem()
    }
}
