/*
 * Function object that re-runs prepareValid with the captured visit, reading, epoch, account and
 * id each time it is invoked.
 */
package com.mivatec.android

internal class PreparedReadingPrepareTarget(
    private val visit: Long,
    private val reading: PreparedReading,
    private val epoch: Long,
    private val account: String,
    private val id: String,
) : () -> Boolean {
    override fun invoke(): Boolean = prepareValid(visit, reading, epoch, account, id)
}
