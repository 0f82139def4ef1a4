/*
 * Suspending entry point that forwards id, epoch and account to prepare.
 */
package com.mivatec.android

internal suspend fun PreparedReading.startPreparing(id: String, epoch: Long, account: String) {
    prepare(id, epoch, account)
}
