/*
 * Disposes a Compose effect by telling the account center state to leave.
 */
package com.mivatec.android

import androidx.compose.runtime.DisposableEffectResult

class AccountCenterLeaveDisposable(private val state: AccountCenterState) : DisposableEffectResult {
    override fun dispose() {
        state.leave()
    }
}
