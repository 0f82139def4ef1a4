/*
 * Parses an http or https address into its URI, lowercased host and decoded query pairs, then
 * derives stable keys from them. parse is the only checked entry point, and linkIdentity,
 * capturePost and mobileAlias all read the same three fields without changing them. Recognised
 * article addresses collapse to short "provider:id" strings, and other addresses become a rebuilt
 * URL whose query omits tracking keys. safeHttps gates publicPost, capturePost and mobileAlias,
 * but linkIdentity's WeChat and cnblogs cases skip it.
 */
package com.mivatec.android

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * host is kept apart from uri because parse lowercases it. query keeps the original order and any
 * duplicate keys as decoded pairs.
 */
internal data class CaptureAddress(
    val uri: URI,
    val host: String,
    val query: List<Pair<String, String>>,
) {
    val path: String get() = uri.rawPath.orEmpty().ifEmpty { "/" }

    private fun publicPost(): String? {
        if (!safeHttps()) return null
        if (host in setOf("toutiao.com", "www.toutiao.com", "m.toutiao.com")) {
            // Toutiao ids are 15 to 25 digits. An optional trailing slash still matches, but any
            // further segment does not.
            Regex("^/article/(\\d{15,25})/?$").matchEntire(path)?.let {
                return "toutiao:${it.groupValues[1]}"
            }
        }
        if (host in setOf("xiaohongshu.com", "www.xiaohongshu.com", "m.xiaohongshu.com")) {
            // Xiaohongshu ids are 24 hex digits, lowercased so that mixed-case links give one key.
            Regex("^/(?:explore|discovery/item)/([0-9a-fA-F]{24})/?$").matchEntire(path)?.let {
                return "xiaohongshu:${it.groupValues[1].lowercase()}"
            }
        }
        return null
    }

    fun linkIdentity(): String {
        // Public posts get the "post:" prefix here, while capturePost returns the same string
        // without it.
        publicPost()?.let { return "post:$it" }
        // The WeChat and cnblogs cases do not call safeHttps, so their http forms also map to post
        // keys.
        if (host == "mp.weixin.qq.com") {
            Regex("^/s/([^/]+)/?$").matchEntire(path)?.let {
                return "post:wechat:${it.groupValues[1]}"
            }
        }
        if (host == "news.cnblogs.com") {
            Regex("^/n/(\\d+)/?$").matchEntire(path)?.let {
                return "post:cnblogs-news:${it.groupValues[1]}"
            }
        }
        // Only keep the port when it differs from the scheme's default.
        val port = uri.port.takeIf { it != -1 && it != if (uri.scheme == "https") 443 else 80 }
        return "${uri.scheme}://$host${port?.let { ":$it" }.orEmpty()}$path?${requiredQuery()}"
    }

    fun capturePost(): String? {
        publicPost()?.let { return it }
        if (!safeHttps()) return null
        // Hosts other than 36kr fall through to the per-provider news table.
        if (host !in setOf("36kr.com", "m.36kr.com")) return observedNewsPost()
        // A 36kr link may carry only tracking keys and channel, and any other key makes it
        // uncapturable.
        if (query.any { !tracking(it.first) && it.first.lowercase() != "channel" }) return null
        // Ids must not start with 0, so "/p/0123" is rejected while "/p/123/" yields "36kr:123".
        val post = Regex("^/p/([1-9][0-9]{0,24})/?$").matchEntire(path)?.groupValues?.get(1)
            ?: return null
        return "36kr:$post"
    }

    /**
     * With duplicate keys, the last value wins because toMap overwrites earlier entries.
     */
    fun carriedSohuQuery(): Map<String, String> =
        query.filter { (key, _) -> key in setOf("edtcode", "edtsign", "scm", "spm") }.toMap()

    /**
     * Each host sets a provider, a full-path pattern and the query keys it tolerates besides
     * tracking ones. Unknown hosts return null.
     */
    private fun observedNewsPost(): String? {
        val provider: String
        val pattern: String
        val allowed: Set<String>
        when (host) {
            "m.chinanews.com", "www.chinanews.com.cn" -> {
                provider = "chinanews"
                val article = "(gn/[0-9]{4}/[0-9]{2}-[0-9]{2}/[1-9][0-9]{0,19})\\.shtml"
                pattern = (if (host == "www.chinanews.com.cn") "/" else "/wap/detail/zw/") +
                    article
                allowed = emptySet()
            }
            "www.163.com", "m.163.com" -> {
                provider = "netease"
                pattern = "/dy/article/([A-Z0-9]{16})\\.html"
                allowed = setOf(if (host == "www.163.com") "clickfrom" else "spss")
            }
            "m.sohu.com", "www.sohu.com" -> {
                provider = "sohu"
                pattern = "/a/([1-9][0-9]{0,19}_[1-9][0-9]{0,19})/?"
                allowed = setOf("edtcode", "edtsign", "scm", "spm") +
                    if (host == "m.sohu.com") setOf("pvid") else emptySet()
            }
            "news.sina.com.cn", "news.sina.cn" -> {
                provider = "sina"
                val date = "([0-9]{4}-[0-9]{2}-[0-9]{2})"
                val post = "([a-z0-9]{10,40})"
                pattern = if (host == "news.sina.com.cn") {
                    "/xw/$date/doc-$post\\.shtml"
                } else {
                    "/$date/detail-$post\\.d\\.html"
                }
                allowed = if (host == "news.sina.cn") setOf("from") else emptySet()
            }
            "news.qq.com", "view.inews.qq.com" -> {
                provider = "qq-news"
                pattern = if (host == "news.qq.com") {
                    "/rain/a/([A-Z0-9]{16})"
                } else {
                    "/k/([A-Z0-9]{16})"
                }
                allowed = if (host == "view.inews.qq.com") {
                    setOf("scene", "no-redirect")
                } else {
                    emptySet()
                }
            }
            "m.ithome.com", "www.ithome.com" -> {
                provider = "ithome"
                pattern = if (host == "www.ithome.com") {
                    "/([1-9][0-9]?)/([0-9]{3})/([0-9]{3})\\.htm"
                } else {
                    "/html/([1-9][0-9]{6,7})\\.htm"
                }
                allowed = emptySet()
            }
            else -> return null
        }
        // matchEntire needs the whole raw path to match, so a trailing slash fails for every
        // provider except sohu.
        val match = Regex(pattern).matchEntire(path) ?: return null
        // Duplicate query keys make the address ambiguous.
        if (query.map { it.first }.distinct().size != query.size) return null
        // Allowed keys are compared case-sensitively, while tracking keys are matched
        // case-insensitively.
        if (query.any { (key, _) -> key !in allowed && !tracking(key) }) return null
        val separator = if (provider == "sina") "/" else ""
        return "$provider:${match.groupValues.drop(1).joinToString(separator)}"
    }

    fun mobileAlias(): String? {
        if (!safeHttps() || path == "/") return null
        val parent = when {
            host.startsWith("www.") || host.startsWith("m.") -> host.substringAfter('.')
            else -> host
        }
        // Reject single-label hosts, nested prefixes, ports and IP-like hosts.
        if (!parent.contains('.') || parent.startsWith("www.") || parent.startsWith("m.") ||
            ':' in parent || parent.all { it.isDigit() || it == '.' }
        ) return null
        return "https://$parent$path?${requiredQuery()}"
    }

    // Public HTTPS address on the default port, without private query keys or reserved hosts.
    private fun safeHttps(): Boolean {
        if (uri.scheme != "https" || uri.port !in setOf(-1, 443)) return false
        // Keys are matched after lowercasing, so a key in privateKeys in any case disables
        // publicPost, capturePost and mobileAlias.
        if (query.any { (key, _) -> key.lowercase() in privateKeys }) return false
        if (host in setOf("localhost", "localhost.localdomain")) return false
        // Each suffix includes its leading dot, so a host like "notlocal" still passes.
        return listOf(".localhost", ".local", ".internal", ".test", ".invalid", ".example").none(host::endsWith)
    }

    /**
     * Keeps the order and duplicates of non-tracking pairs and re-encodes each key and value.
     */
    private fun requiredQuery(): String = query
        .filterNot { (key, _) -> tracking(key) }
        .joinToString("&") { (key, value) -> "${encode(key)}=${encode(value)}" }

    companion object {
        /**
         * URLEncoder form-encodes, turning spaces into "+". The replaces then make "*" into "%2A"
         * and leave "~" literal.
         */
        private fun encode(value: String): String =
            URLEncoder.encode(value, "UTF-8").replace("*", "%2A").replace("%7E", "~")

        private fun tracking(key: String): Boolean =
            key.lowercase().startsWith("utm_") || key.lowercase() in trackingKeys

        fun parse(value: String): CaptureAddress? {
            // Caps the length at 4096 characters and refuses control characters and backslashes
            // before URI parsing.
            if (value.length > 4096 || value.any { it < ' ' } || "\\" in value) return null
            val uri = URI(value)
            if (uri.scheme !in setOf("http", "https") || uri.host.isNullOrBlank() ||
                uri.rawUserInfo != null
            ) return null
            // Pairs split on '&' with empty segments dropped. A segment without '=' gets an empty
            // value, and only the first '=' splits, so "a=b=c" decodes to a and "b=c".
            val query = uri.rawQuery.orEmpty().split('&')
                .filter(String::isNotEmpty)
                .map {
                    URLDecoder.decode(it.substringBefore('='), "UTF-8") to
                        URLDecoder.decode(if ('=' in it) it.substringAfter('=') else "", "UTF-8")
                }
            // Only the host is lowercased here; the scheme and path keep their case.
            return CaptureAddress(uri, uri.host.lowercase(), query)
        }
    }
}
