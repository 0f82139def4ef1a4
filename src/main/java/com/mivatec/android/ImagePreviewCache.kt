/*
 * Stores image files under SHA-256 names derived from the namespace and key, expiring them 24
 * hours after their modification time and evicting the least recently accessed files after each
 * put to stay within the byte budget. clear bumps a generation counter, so get and put called with
 * an older generation() value return null.
 */
package com.mivatec.android

import java.io.File
import java.security.MessageDigest

class ImagePreviewCache(
    private val directory: File,
    private val budget: Long = 128L * 1024 * 1024,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val namespace: () -> String = { "test" }
) {
    private var epoch = 0L
    // Access times live only in memory, and files without an entry are ordered by lastModified.
    private val accessed = LinkedHashMap<String, Long>()

    @Synchronized
    fun generation() = epoch

    private fun target(key: String): File {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("${namespace()}:$key".toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(directory, "$digest.image")
    }

    @Synchronized
    fun get(key: String, generation: Long): File? {
        if (generation != epoch) return null
        val file = target(key)
        if (!file.isFile) return null
        // 86,400,000 ms; an expired file is deleted on read.
        if (now() - file.lastModified() > 24L * 60 * 60 * 1_000) {
            file.delete()
            return null
        }
        accessed[file.name] = now()
        return file
    }

    @Synchronized
    fun put(key: String, temporary: File, generation: Long): File? {
        if (generation != epoch || temporary.length() > budget) {
            temporary.delete()
            return null
        }
        directory.mkdirs()
        val file = target(key)
        file.delete()
        // If renaming fails, the file is copied and the temporary is then deleted.
        if (!temporary.renameTo(file)) {
            temporary.copyTo(file, overwrite = true)
            temporary.delete()
        }
        file.setLastModified(now())
        accessed[file.name] = now()
        // The total includes the new file, which is never evicted. For example, with a budget of
        // 100 and a total of 130, the oldest files of 20 and 15 bytes are both removed, leaving
        // 95.
        var total = directory.listFiles()?.sumOf(File::length) ?: 0L
        // Evict least recently accessed entries until the directory fits the budget.
        directory.listFiles()?.filter { it != file }
            ?.sortedBy { accessed[it.name] ?: it.lastModified() }
            ?.forEach {
                if (total > budget) {
                    total -= it.length()
                    it.delete()
                    accessed.remove(it.name)
                }
            }
        return file
    }

    @Synchronized
    fun clear() {
        epoch++
        accessed.clear()
        directory.listFiles()?.filter(File::isFile)?.forEach { it.delete() }
    }
}
