package com.mivatec.android

/**
 * One collector endpoint the account can bind, with the display name shown on the helpers page.
 */
data class CollectorInfo(val id: String, val name: String)
