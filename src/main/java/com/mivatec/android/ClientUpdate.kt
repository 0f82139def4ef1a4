/*
 * Pairs an update-check outcome with its release, if any.
 */
package com.mivatec.android

data class ClientUpdate(val status: UpdateStatus, val latest: ClientRelease? = null)
