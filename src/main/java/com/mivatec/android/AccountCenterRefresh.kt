/*
 * Returns a callback that calls refresh on the given state each time it runs.
 */
package com.mivatec.android

fun refreshAccountCenter(state: AccountCenterState): () -> Unit = {
    state.refresh()
}
