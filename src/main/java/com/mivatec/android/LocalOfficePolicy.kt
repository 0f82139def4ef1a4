/*
 * Decides what the in-app office reader may load: it matches request URLs against a fixed host and
 * path set, rebuilds saved reading progress from caller-supplied JSON with clamped numbers, and
 * checks a document's size, leading bytes and zip layout. Failures are thrown with a code string
 * as the message, which localOfficeFailure turns into user-facing text.
 */
package com.mivatec.android

import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.net.URI
import java.util.zip.ZipFile
import org.json.JSONObject

/**
 * 32 MiB (33,554,432 bytes); bounds the file, each entry's declared and read size, and, times
 * four, the archive's total decompressed bytes.
 */
internal const val MAX_LOCAL_OFFICE_BYTES = 32L * 1024 * 1024

/**
 * A parse error gives false; scheme, authority and path must all match with no query or fragment,
 * so /reader.js?v=1 is rejected.
 */
internal fun isLocalOfficeRequest(url: String): Boolean = runCatching {
    val uri = URI(url)
    uri.scheme == "https" && uri.rawAuthority == "local-office.reader.example" && uri.rawQuery == null && uri.rawFragment == null &&
        uri.rawPath in setOf("/index.html", "/reader.js", "/reader.css", "/sheet-worker.js", "/original")
}.getOrDefault(false)

/**
 * Yields null on oversized or malformed input or more than 200 positions; otherwise emits only
 * known fields, clamped, so page 5000 becomes 4095 and a missing sheet becomes 0.
 */
internal fun sanitizeOfficeProgress(raw: String): String? = runCatching {
    require(raw.length <= 16_000)
    val input = JSONObject(raw)
    val positions = JSONObject()
    input.optJSONObject("positions")?.let { value ->
        require(value.length() <= 200)
        value.keys().forEach { key ->
            val index = key.toIntOrNull() ?: return@forEach
            if (index !in 0..199) return@forEach
            value.optJSONObject(key)?.let { item ->
                positions.put(key, JSONObject()
                    .put("", item.optInt("").coerceIn(0, 100_000_000))
                    .put("", item.optInt("").coerceIn(0, 100_000_000)))
            }
        }
    }
    JSONObject()
        .put("page", input.optInt("page").coerceIn(0, 4095))
        .put("offset", input.optInt("offset").coerceIn(0, 100_000_000))
        .put("sheet", input.optInt("sheet").coerceIn(0, 199))
        .put("positions", positions).toString()
}.getOrNull()

internal fun validateLocalOffice(
    file: File,
    format: String,
    checkActive: () -> Unit = {},
) {
    // checkActive runs before any I/O and inside each loop, so a caller can abort a long check by
    // throwing from it.
    checkActive()
    require(file.length() in 8L..MAX_LOCAL_OFFICE_BYTES) { "LOCAL_OFFICE_SIZE" }
    val signature = ByteArray(8)
    DataInputStream(FileInputStream(file)).use { input ->
        input.readFully(signature)
    }
    if (format == "") {
        require(signature.contentEquals(byteArrayOf())) { "LOCAL_OFFICE_FORMAT" }
        return
    }
    require(format in setOf("", "", "")) { "LOCAL_OFFICE_FORMAT" }
    require(signature.size >= 4 && signature[0].toInt() == 0x50 && signature[1].toInt() == 0x4b) { "LOCAL_OFFICE_FORMAT" }
    ZipFile(file).use { zip ->
        val names = mutableSetOf<String>()
        var uncompressed = 0L
        var entries = 0
        val buffer = ByteArray(16384)
        for (entry in zip.entries()) {
            checkActive()
            if (Thread.currentThread().isInterrupted) error("LOCAL_OFFICE_CANCELLED")
            val name = entry.name
            entries += 1
            // names.add fails on a repeated entry name, so duplicates are rejected along with
            // absolute and backslash paths.
            require(
                entries <= 4_096 &&
                    names.add(name) &&
                    !name.startsWith('/') &&
                    !name.contains('\\') &&
                    name.split(*charArrayOf()).none { it == ".." || it == "." } &&
                    name.length <= 512,
            ) { "LOCAL_OFFICE_COMPLEX" }
            // ZipEntry.size is -1 when unknown and passes here, so the byte count taken while
            // reading is the binding limit.
            require(entry.size <= MAX_LOCAL_OFFICE_BYTES) { "LOCAL_OFFICE_COMPLEX" }
            if (entry.isDirectory) continue
            zip.getInputStream(entry).use { input ->
                var entryBytes = 0L
                while (true) {
                    checkActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    uncompressed += read
                    entryBytes += read
                    // Limits both the whole archive's and this entry's decompressed size.
                    require(uncompressed <= MAX_LOCAL_OFFICE_BYTES * 4 && entryBytes <= MAX_LOCAL_OFFICE_BYTES) {
                        "LOCAL_OFFICE_COMPLEX"
                    }
                }
            }
        }
        val required = when (format) {
            "" -> "word/document.xml"
            "" -> "ppt/presentation.xml"
            else -> "xl/workbook.xml"
        }
        require("[Content_Types].xml" in names && required in names) { "LOCAL_OFFICE_FORMAT" }
    }
}

/**
 * Codes without their own message, including LOCAL_OFFICE_CANCELLED and LOCAL_OFFICE_FORMAT, fall
 * to the generic text.
 */
internal fun localOfficeFailure(code: String): String = when (code) {
    "LOCAL_OFFICE_TIMEOUT" -> "读取这份文件耗时较长，暂未完成；可以重新尝试或用其他应用打开。"
    "LOCAL_OFFICE_SIZE", "LOCAL_OFFICE_COMPLEX" -> "这份文件较大或结构复杂，暂不能在手机内阅读，原文件仍已保存。"
    else -> "这份文件暂时无法显示，可能受密码保护、已损坏或包含暂不支持的内容。原文件仍已保存。"
}
