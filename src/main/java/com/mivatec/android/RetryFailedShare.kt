/*
 * Wraps an AppState as a no-argument callback that calls its retryFailedShare.
 */
package com.mivatec.android

internal class RetryFailedShare(private val receiver: AppState) : () -> Unit {
    override fun invoke() = receiver.retryFailedShare()
}
