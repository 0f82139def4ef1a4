/*
 * Tracks items to prepare in the order they were offered, with at most one active item at a time.
 * Rows enter as WAITING, next picks a candidate, start moves it to OPENING, submitted moves it to
 * SUBMITTED, and finish records the outcome and frees the active slot. pause, retryFailures and
 * resumeUnfinishedForeground put rows back to WAITING so next can choose them again.
 */
package com.mivatec.android

class PreparedReadingQueue {
    /**
     * The linked map keeps offer order, so next returns the earliest-offered waiting row.
     */
    private val entries = linkedMapOf<String, PreparationRow>()
    var activeId: String? = null
        private set

    val rows: List<PreparationRow> get() = entries.values.toList()

    fun offer(id: String, title: String) {
        // Offering an existing id keeps its current stage and title.
        entries.putIfAbsent(id, PreparationRow(id, title, PreparationStage.WAITING))
    }

    // Picks the first waiting row that is neither excluded nor pending, but only while nothing is active.
    fun next(excluded: String?, pending: String? = null): String? =
        if (activeId != null) { null } else { entries.values.firstOrNull {
            it.stage == PreparationStage.WAITING && it.id != excluded && it.id != pending
        }?.id }

    fun start(id: String): Boolean {
        if (activeId != null || entries[id]?.stage != PreparationStage.WAITING) { return false }
        activeId = id
        set(id, PreparationStage.OPENING)
        return true
    }

    fun submitted(id: String): Boolean {
        if (activeId != id || entries[id]?.stage != PreparationStage.OPENING) { return false }
        set(id, PreparationStage.SUBMITTED)
        return true
    }

    fun foreground(id: String): Boolean {
        // A submitted active item cannot be taken and gets false. An item that is neither active
        // nor WAITING, or is unknown, is left unchanged but still reported as true. Otherwise it
        // becomes FOREGROUND: for example, active "a" in OPENING turns FOREGROUND and frees the
        // slot for next.
        if (activeId == id && entries[id]?.stage == PreparationStage.SUBMITTED) { return false }
        if (activeId != id && entries[id]?.stage != PreparationStage.WAITING) { return true }
        set(id, PreparationStage.FOREGROUND)
        if (activeId == id) { activeId = null }
        return true
    }

    fun stage(id: String): PreparationStage? = entries[id]?.stage

    fun finish(id: String, stage: PreparationStage) {
        set(id, stage)
        if (activeId == id) { activeId = null }
    }

    fun pause() {
        activeId?.let { if (stage(it) == PreparationStage.OPENING) { finish(it, PreparationStage.WAITING) } }
    }

    fun retryFailures() {
        entries.values.filter { it.stage == PreparationStage.FAILED }.forEach { set(it.id, PreparationStage.WAITING) }
    }

    fun resumeUnfinishedForeground(id: String) {
        if (stage(id) == PreparationStage.FOREGROUND) { set(id, PreparationStage.WAITING) }
    }

    fun clear() {
        entries.clear()
        activeId = null
    }

    private fun set(id: String, stage: PreparationStage) {
        // Ids not in the map are ignored rather than added.
        entries[id]?.let { entries[id] = it.copy(stage = stage) }
    }
}

// Unmetered Wi-Fi follows the Wi-Fi setting; any other connection follows the cellular setting.
fun preparationNetworkAllowed(
    wifi: Boolean,
    cellular: Boolean,
    connected: Boolean,
    isWifi: Boolean,
    metered: Boolean
): Boolean = connected && (if (isWifi && !metered) wifi else cellular)
