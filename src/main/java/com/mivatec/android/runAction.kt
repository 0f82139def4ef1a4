/*
 * Runs a suspend action for an epoch, reporting errors and clearing working only while that epoch
 * is still the current generation.
 */
package com.mivatec.android

internal suspend fun AccountCenterState.runAction(
    block: suspend (Long) -> Unit,
    epoch: Long,
) {
    try {
        block(epoch)
    } catch (exception: Exception) {
        if (epoch == generation) {
            report(exception)
        }
    } finally {
        if (epoch == generation) {
            working = false
        }
    }
}
