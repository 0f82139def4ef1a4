package com.mivatec.android

/**
 * Asset bytes of the current session, kept in memory only and bounded by their total size. A put
 * carrying a generation from before the last clear() is dropped, so bytes fetched under an earlier
 * session never come back.
 */
class SessionImageCache(private val budget: Long = 16L * 1024 * 1024) {
    private var epoch = 0L
    private var total = 0L
    // Access order: iteration starts at the least recently used entry.
    private val entries = LinkedHashMap<String, ByteArray>(16, 0.75f, true)

    @Synchronized
    fun generation() = epoch

    @Synchronized
    fun get(id: String): ByteArray? = entries[id]

    @Synchronized
    fun put(id: String, bytes: ByteArray, generation: Long) {
        if (generation != epoch || bytes.size > budget) return
        entries.put(id, bytes)?.let { total -= it.size }
        total += bytes.size
        // The new entry is the most recent, so older ones go first until the total fits again.
        val iterator = entries.values.iterator()
        while (total > budget && iterator.hasNext()) {
            total -= iterator.next().size
            iterator.remove()
        }
    }

    @Synchronized
    fun clear() {
        epoch++
        total = 0L
        entries.clear()
    }
}
