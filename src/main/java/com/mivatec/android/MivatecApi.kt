/*
 * Wraps a cookie-and-CSRF session around JSON calls to one API origin, and keeps the device's
 * image caches in step with that session. Every request is built by connection(), which attaches
 * the stored cookie and, for methods other than GET and HEAD, the Origin and CSRF headers. read()
 * then turns non-2xx replies into ApiException; when accountSessionExpired reports an expired
 * session, it wipes the caches and the vault first. json() and accountList() pair these two calls
 * and always disconnect, while the public suspend methods move the blocking work onto
 * Dispatchers.IO. Each path that installs or ends a session (acceptSession, logout, forgetSession,
 * expiry in read) also calls clearCachedAssets.
 */
package com.mivatec.android

import android.content.Context
import android.os.Build
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MivatecApi(context: Context) {
    /**
     * Holding the application context rather than the caller's context keeps a short-lived
     * context, such as an Activity, from being retained by this object.
     */
    internal val appContext = context.applicationContext
    internal val vault = SessionVault(context)
    /**
     * Trailing slashes are stripped because every path starts with "/api/v1/"; an origin ending in
     * "/" joined to "/api/v1/me" would otherwise produce a double slash.
     */
    private val origin = BuildConfig.API_ORIGIN.trimEnd('/')
    internal val imageCache = SessionImageCache()
    /**
     * The namespace lambda reads the cookie each time it is called, so previews follow the current
     * session without this cache being rebuilt.
     */
    internal val previewCache = ImagePreviewCache(
        File(appContext.cacheDir, "saved-image-previews"),
        namespace = { vault.get("cookie").orEmpty() },
    )
    /**
     * The repository reaches the network only through this adapter. manifest and prepare both call
     * imageManifest, with prepare adding a tier, and download fetches the resource's asset through
     * downloadImageFile, passing progress along.
     */
    internal val imagePresentations = ImagePresentationRepository(
        object : ImageVariantTransport {
            override suspend fun manifest(id: String) = imageManifest(id)
            override suspend fun prepare(id: String, tier: ImageTier) = imageManifest(id, tier)
            override suspend fun download(resource: ImageResource, progress: (Long, Long) -> Unit) =
                downloadImageFile(resource.assetId, resource, progress)
        },
        previewCache,
    )

    /**
     * A missing cookie and a blank one both count as no session.
     */
    val hasSession: Boolean get() = !vault.get("cookie").isNullOrBlank()

    /**
     * The path must start with "/api/v1/", or require throws IllegalArgumentException before any
     * connection is opened. Redirects are not followed, so a 3xx reply reaches read() as a non-2xx
     * status and becomes an ApiException. The timeouts are 15 s to connect and 35 s to read.
     */
    internal fun connection(path: String, method: String, contentType: String? = null): HttpURLConnection {
        require(path.startsWith("/api/v1/"))
        return (URL(origin + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 35_000
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "MivaTec-Android/${Build.VERSION.SDK_INT}")
            vault.get("cookie")?.let { setRequestProperty("Cookie", it) }
            // Only state-changing methods carry Origin and X-CSRF-Token; GET and HEAD send just
            // the cookie.
            if (method !in setOf("GET", "HEAD")) {
                setRequestProperty("Origin", origin)
                vault.get("csrf")?.let { setRequestProperty("X-CSRF-Token", it) }
            }
            // A null contentType sends no Content-Type header, which is what json() passes for
            // requests without a body.
            contentType?.let { setRequestProperty("Content-Type", it) }
        }
    }

    /**
     * Returns the body bytes only for a 2xx status. Any other status parses the body as JSON where
     * possible, takes its message and code fields, and throws; a blank or missing message falls
     * back to a text that carries the status.
     */
    internal fun read(conn: HttpURLConnection): ByteArray {
        val status = conn.responseCode
        // A response with no stream gives null here, and the elvis turns it into an empty array.
        // For a failure, runCatching then yields a null payload instead of throwing.
        val body = (if (status in 200..299) conn.inputStream else conn.errorStream)?.use { it.readBytes() } ?: byteArrayOf()
        if (status !in 200..299) {
            val payload = runCatching { JSONObject(body.toString(Charsets.UTF_8)) }.getOrNull()
            val message = payload?.optString("message")
            val code = payload?.optString("code").orEmpty()
            // Caches are cleared before the vault, and both are cleared before the throw, so the
            // caller sees the exception with the session already gone.
            if (accountSessionExpired(status, code)) {
                clearCachedAssets()
                vault.clear()
            }
            throw ApiException(status, message?.takeIf { it.isNotBlank() } ?: "请求失败（$status）", code)
        }
        return body
    }

    /**
     * The extra headers are set after connection()'s defaults, and setRequestProperty replaces an
     * existing value, so a caller header with the same name overrides the default. An empty 2xx
     * body, as from a 204, becomes an empty JSONObject rather than a parse error.
     */
    internal fun json(path: String, method: String = "GET", body: JSONObject? = null, headers: Map<String, String> = emptyMap()): JSONObject {
        val conn = connection(path, method, body?.let { "application/json; charset=utf-8" })
        try {
            headers.forEach(conn::setRequestProperty)
            if (body != null) {
                conn.doOutput = true
                // Kotlin's toByteArray defaults to UTF-8, which matches the charset declared in
                // Content-Type.
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val data = read(conn)
            return if (data.isEmpty()) JSONObject() else JSONObject(data.toString(Charsets.UTF_8))
        } finally { conn.disconnect() }
    }

    /**
     * read() throws on a non-2xx reply before any cookie is parsed. Only the mivatec_session value
     * is kept, with its attributes after ';' removed. If that cookie is missing, the method throws
     * and the stored session is left unchanged.
     */
    internal fun acceptSession(conn: HttpURLConnection): String {
        val data = JSONObject(read(conn).toString(Charsets.UTF_8))
        val cookie = conn.headerFields.entries
            .firstOrNull { it.key.equals("Set-Cookie", ignoreCase = true) }
            ?.value
            ?.firstOrNull { it.startsWith("mivatec_session=") }
            ?.substringBefore(';')
            ?: throw ApiException(500, "登录会话未创建")
        // csrf_token is read from the reply only after caches are cleared. If the field is absent,
        // getString throws JSONException with the caches already gone but the vault left
        // unchanged.
        clearCachedAssets()
        vault.put(cookie, data.getString("csrf_token"))
        // A reply without a purpose field yields "normal".
        return data.optString("purpose", "normal")
    }

    suspend fun authenticate(identifier: String, password: String, register: Boolean): String =
        withContext(Dispatchers.IO) { authenticateBody(register, identifier, password) }

    suspend fun me(): JSONObject = withContext(Dispatchers.IO) { json("/api/v1/me") }

    /**
     * The path is relative to "/api/v1" and must begin with "/" to pass connection()'s prefix
     * check; for example, "/me" becomes "/api/v1/me".
     */
    internal suspend fun accountRequest(path: String, method: String = "GET", body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) { json("/api/v1$path", method, body) }

    /**
     * Used for endpoints whose top-level reply is a JSON array, which json() cannot parse because
     * it always builds a JSONObject.
     */
    internal suspend fun accountList(path: String): JSONArray = withContext(Dispatchers.IO) {
        val conn = connection("/api/v1$path", "GET")
        try {
            JSONArray(read(conn).toString(Charsets.UTF_8))
        } finally { conn.disconnect() }
    }

    /**
     * The reply is treated like a login: acceptSession stores the new session cookie and CSRF
     * token and returns the purpose.
     */
    suspend fun cancelDeletion(): String = withContext(Dispatchers.IO) {
        val conn = connection("/api/v1/me/deletion/cancel", "POST")
        try {
            acceptSession(conn)
        } finally { conn.disconnect() }
    }

    /**
     * Clears local state only, with no request to the server.
     */
    fun forgetSession() { vault.clear(); clearCachedAssets() }

    /**
     * The finally block signs the device out locally even when the server call throws; the
     * exception still reaches the caller afterwards.
     */
    suspend fun logout(): JSONObject = withContext(Dispatchers.IO) {
        try { json("/api/v1/auth/logout", "POST") } finally { clearCachedAssets(); vault.clear() }
    }

    suspend fun items(
        kind: String? = null,
        query: String? = null,
        cursor: String? = null,
        lifecycle: String = "active",
        readState: String? = null,
        attention: Boolean = false,
    ): Pair<List<LibraryItem>, String?> = withContext(Dispatchers.IO) {
        // The page size is fixed at 30 and each value is URL-encoded. For example, kind="link"
        // with attention=true gives "limit=30&lifecycle=active&kind=link&attention=true"; a blank
        // query is left out.
        val params = mutableListOf("limit=30", "lifecycle=${enc(lifecycle)}")
        kind?.let { params += "kind=${enc(it)}" }
        query?.takeIf { it.isNotBlank() }?.let { params += "q=${enc(it)}" }
        readState?.let { params += "read_state=${enc(it)}" }
        if (attention) params += "attention=true"
        cursor?.let { params += "cursor=${enc(it)}" }
        val result = json("/api/v1/items?${params.joinToString("&")}")
        val array = result.optJSONArray("items") ?: JSONArray()
        val items = (0 until array.length()).map { LibraryItem.from(array.getJSONObject(it)) }
        // optString returns the text "null" for a JSON null, so a missing, empty or null cursor
        // all become a null next cursor, marking the last page.
        val next = result.optString("next_cursor").takeIf { it.isNotBlank() && it != "null" }
        items to next
    }

    suspend fun item(id: String): LibraryItem =
        withContext(Dispatchers.IO) { LibraryItem.from(json("/api/v1/items/${enc(id)}")) }

    suspend fun webViews(id: String): WebViewState =
        withContext(Dispatchers.IO) { WebViewState.from(json("/api/v1/items/${enc(id)}/web-views")) }

    suspend fun itemAnalysis(id: String): JSONObject =
        withContext(Dispatchers.IO) { json("/api/v1/items/${enc(id)}/ai") }

    suspend fun rateInsight(id: String, state: String): Unit =
        withContext(Dispatchers.IO) { rateInsightBody(state = state, id = id) }

    suspend fun rateRelation(id: String, relatedId: String, state: String): Unit =
        withContext(Dispatchers.IO) { rateRelationBody(state = state, id = id, relatedId = relatedId) }

    suspend fun reanalyze(id: String): Unit = withContext(Dispatchers.IO) {
        json("/api/v1/items/${enc(id)}/ai/reanalyze", "POST")
    }

    suspend fun documentView(id: String): JSONObject =
        withContext(Dispatchers.IO) { json("/api/v1/items/${enc(id)}/document") }

    suspend fun voicePlayback(id: String): JSONObject =
        withContext(Dispatchers.IO) { json("/api/v1/items/${enc(id)}/voice-playback") }

    suspend fun retryVoicePlayback(id: String): Unit = withContext(Dispatchers.IO) {
        json("/api/v1/items/${enc(id)}/voice-playback/retry", "POST")
    }

    suspend fun retryDocument(id: String): Unit = withContext(Dispatchers.IO) {
        json("/api/v1/items/${enc(id)}/document/retry", "POST")
    }

    suspend fun requestServerCapture(id: String, upgrade: Boolean = false): Unit = withContext(Dispatchers.IO) {
        // upgrade only adds the query flag; the request is a bodiless POST either way.
        json("/api/v1/items/${enc(id)}/web-capture" + (if (upgrade) "?upgrade=1" else ""), "POST")
    }

    suspend fun rateReader(id: String, version: String, rating: String): String? =
        withContext(Dispatchers.IO) { rateReaderBody(rating = rating, id = id, version = version) }

    /**
     * client_request_id is sent on every collect. The default is a new random UUID on each call,
     * so an id repeats only when the caller passes it in. getString throws if the reply lacks
     * item_id.
     */
    suspend fun collectLink(url: String, title: String = "", requestId: String = UUID.randomUUID().toString()): String = withContext(Dispatchers.IO) {
        json(
            "/api/v1/mobile/collect",
            "POST",
            JSONObject().put("client_request_id", requestId).put("kind", "link").put("url", url).put("title", title),
        ).getString("item_id")
    }

    suspend fun collectText(text: String, requestId: String = UUID.randomUUID().toString()): String = withContext(Dispatchers.IO) {
        json(
            "/api/v1/mobile/collect",
            "POST",
            JSONObject().put("client_request_id", requestId).put("kind", "text").put("text", text),
        ).getString("item_id")
    }

    /**
     * If-Match sends the revision the caller loaded, making this an HTTP conditional request. A
     * refusal is a non-2xx reply, which read() turns into ApiException; on success, the returned
     * item comes from the server's reply.
     */
    suspend fun setRead(item: LibraryItem, read: Boolean): LibraryItem = withContext(Dispatchers.IO) {
        LibraryItem.from(
            json(
                "/api/v1/items/${enc(item.id)}/read-state",
                "PATCH",
                JSONObject().put("read_state", if (read) "read" else "unread"),
                mapOf("If-Match" to item.revision.toString()),
            )
        )
    }

    suspend fun saveNote(item: LibraryItem, note: String): LibraryItem = withContext(Dispatchers.IO) {
        LibraryItem.from(
            json(
                "/api/v1/items/${enc(item.id)}/note",
                "PATCH",
                JSONObject().put("note", note),
                mapOf("If-Match" to item.revision.toString()),
            )
        )
    }

    /**
     * The in-memory image cache is cleared only after the server accepts the delete; if json
     * throws, the cache is left as it was.
     */
    suspend fun trash(item: LibraryItem): LibraryItem = withContext(Dispatchers.IO) {
        val trashed = LibraryItem.from(json("/api/v1/items/${enc(item.id)}", "DELETE"))
        imageCache.clear()
        trashed
    }

    suspend fun restore(item: LibraryItem): LibraryItem =
        withContext(Dispatchers.IO) { LibraryItem.from(json("/api/v1/items/${enc(item.id)}/restore", "POST")) }

    suspend fun permanentlyDelete(item: LibraryItem): Unit = withContext(Dispatchers.IO) {
        json("/api/v1/items/${enc(item.id)}/permanent", "DELETE")
        imageCache.clear()
    }

    suspend fun retrySave(item: LibraryItem): Unit = withContext(Dispatchers.IO) {
        json("/api/v1/items/${enc(item.id)}/retry", "POST")
    }

    suspend fun capturePage(id: String, url: String, html: String): PageCaptureResult =
        withContext(Dispatchers.IO) { capturePageBody(url, html, id) }

    suspend fun fetchToutiaoImage(imageUrl: String, sourceUserAgent: String): ByteArray =
        withContext(Dispatchers.IO) { fetchToutiaoImageBody(imageUrl, sourceUserAgent) }

    suspend fun uploadReaderImage(
        id: String,
        pageUrl: String,
        readerImageUrl: String,
        imageUrl: String,
        bytes: ByteArray,
    ): Boolean = withContext(Dispatchers.IO) { uploadReaderImageBody(pageUrl = pageUrl, imageUrl = imageUrl, readerImageUrl = readerImageUrl, bytes = bytes, id = id) }

    /**
     * This is not a suspend function and it blocks on the network, so it must be called off the
     * main thread. A cache hit returns at once without any request.
     */
    fun assetBytes(id: String): ByteArray {
        imageCache.get(id)?.let { return it }
        // The generation is read before the download, so put receives the value from before any
        // clear that happens while the bytes are in flight.
        val generation = imageCache.generation()
        val conn = connection("/api/v1/assets/${enc(id)}/content?inline=1", "GET")
        try {
            val bytes = read(conn)
            imageCache.put(id, bytes, generation)
            return bytes
        } finally { conn.disconnect() }
    }

    private suspend fun imageManifest(id: String, tier: ImageTier? = null): ImageManifest {
        return withContext(Dispatchers.IO) { imageManifestBody(id, tier) }
    }

    /**
     * Any Exception, including the CancellationException from a cancelled coroutine, deletes
     * whatever file fetchImageFile recorded in pending and is then rethrown. On success, the file
     * is returned untouched.
     */
    internal suspend fun downloadImageFile(
        id: String,
        expected: ImageResource? = null,
        progress: (Long, Long) -> Unit = { _, _ -> },
    ): File {
        // Tracks the partially written file so it can be removed on failure.
        val pending = Ref.ObjectRef<File?>()
        try {
            return withContext(Dispatchers.IO) {
                fetchImageFile(id, pending, expected, progress)
            }
        } catch (error: Exception) {
            pending.element?.delete()
            throw error
        }
    }

    /**
     * Uses the same cleanup pattern as downloadImageFile: a partial file recorded by
     * cacheAssetBody is deleted on any failure or cancellation.
     */
    suspend fun cacheAsset(
        id: String,
        progress: (Long, Long) -> Unit = { _, _ -> },
    ): CachedAsset {
        val pending = Ref.ObjectRef<File?>()
        try {
            return withContext(Dispatchers.IO) {
                cacheAssetBody(id, pending, progress)
            }
        } catch (error: Exception) {
            pending.element?.delete()
            throw error
        }
    }

    /**
     * Only plain files are removed; subdirectories stay. In mivatec-private, only files named
     * mivatec-*.asset are removed.
     */
    fun clearCachedAssets() {
        // A directory that does not exist makes listFiles return null, so the safe calls skip it
        // without error.
        imageCache.clear()
        imagePresentations.clear()
        File(appContext.cacheDir, "mivatec-external")
            .listFiles()
            ?.filter { it.isFile }
            ?.forEach { it.delete() }
        File(appContext.cacheDir, "saved-image-transfers")
            .listFiles()
            ?.filter { it.isFile }
            ?.forEach { it.delete() }
        File(appContext.cacheDir, "mivatec-private").listFiles()?.forEach { file ->
            if (file.isFile && file.name.startsWith("mivatec-") && file.name.endsWith(".asset")) file.delete()
        }
    }

    /**
     * This is form encoding, so a space becomes "+" and a slash becomes "%2F"; for example, "a
     * b/c" encodes to "a+b%2Fc", which keeps an id inside a single path segment.
     */
    internal fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")
}
