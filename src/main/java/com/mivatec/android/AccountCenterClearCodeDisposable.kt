/*
 * Disposes a Compose effect by clearing the account center state's code.
 */
package com.mivatec.android

import androidx.compose.runtime.DisposableEffectResult

class AccountCenterClearCodeDisposable(private val state: AccountCenterState) : DisposableEffectResult {
    override fun dispose() {
        state.clearCode()
    }
}
