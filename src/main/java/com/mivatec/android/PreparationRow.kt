/*
 * Pairs an item's id and title with its PreparationStage.
 */
package com.mivatec.android

data class PreparationRow(
    val id: String,
    val title: String,
    val stage: PreparationStage,
)
