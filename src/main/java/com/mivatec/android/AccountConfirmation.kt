/*
 * Bundles a confirmation's title, text and label with the action to run.
 */
package com.mivatec.android

internal data class AccountConfirmation(
    val title: String,
    val text: String,
    val label: String,
    val run: () -> Unit,
)
