/*
 * Turns a reader JSON document, which is an array of blocks with tags and plain text or styled
 * runs, into one self-contained HTML page. readerHtml walks the blocks in order and carries
 * open-list and open-layout state from one block to the next. It passes block text to runs and
 * tables to table, and both escape text with escapeHtml and filter links through safeHref. Images
 * reach readerImage only after their asset id matches a 36-character pattern. The page's
 * Content-Security-Policy allows no scripts, loads images only from the reader host and permits
 * inline styles.
 */
package com.mivatec.android

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/**
 * The ampersand must be replaced first; otherwise the entities made by later replacements would be
 * escaped again, turning "<" into "&amp;lt;". Quotes are escaped because callers place values
 * inside single-quoted attributes.
 */
private fun escapeHtml(value: String) = value
    .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    .replace("\"", "&quot;").replace("'", "&#39;")

// The app schemes a reader link may carry; isSupportedExternalAppLink hands the same ones to
// other apps.
internal val readerAppSchemes = setOf("intent", "snssdk143", "weixin", "snssdk32")

// Web links need a host and no user info; app schemes are passed through as they are.
private fun safeHref(value: String): String? {
    // A missing href arrives as a length-0 string and is rejected here, as is anything over 2048
    // characters.
    if (value.length !in 1..2048) return null
    // A parse failure yields null instead of throwing, so a malformed link just renders as plain
    // text.
    val uri = runCatching { URI(value) }.getOrNull() ?: return null
    // Relative links have no scheme and fall to the else branch. The returned value is the
    // original string, not a normalised URI, and callers still escape it.
    return when (uri.scheme?.lowercase()) {
        "http", "https" -> value.takeIf { uri.host != null && uri.userInfo == null }
        in readerAppSchemes -> value
        else -> null
    }
}

/**
 * The image is served by ReaderWebViewClient from the reader's own host, which the policy allows;
 * the link around it opens the image viewer. Callers pass only checked asset ids.
 */
private fun readerImage(id: String, alt: String) =
    "<a href='https://reader.mivatec.invalid/image/$id'><img src='https://reader.mivatec.invalid/asset/$id' alt='${escapeHtml(alt)}'></a>"

/**
 * Builds inline HTML for one node, either from its "runs" array or, when that is absent, from its
 * plain "text". Tables call this for every cell.
 */
private fun runs(node: JSONObject): String {
    // Escaping runs before newlines become <br>; the other order would escape the inserted tags.
    val source = node.optJSONArray("runs") ?: return escapeHtml(node.optString("text")).replace("\n", "<br>")
    val output = StringBuilder()
    for (index in 0 until source.length()) {
        // Entries that are not objects are skipped rather than ending the loop.
        val run = source.optJSONObject(index) ?: continue
        if (run.optString("tag") == "img") {
            val id = run.optString("asset_id")
            // matches requires the whole id to fit the pattern, so an id with extra characters
            // gets the placeholder span instead of an image.
            output.append(if (id.matches(Regex("[a-f0-9-]{36}"))) readerImage(id, run.optString("alt"))
                          else "<span class='missing'>配图暂未保存</span>")
            continue
        }
        var text = escapeHtml(run.optString("text")).replace("\n", "<br>")
        val marks = run.optJSONArray("marks") ?: JSONArray()
        // Walking the marks backwards leaves the first mark outermost: ["strong","em"] wraps em
        // first, giving <strong><em>t</em></strong>. Marks outside the five listed tags are
        // dropped.
        for (markIndex in marks.length() - 1 downTo 0) {
            val mark = marks.optString(markIndex)
            if (mark in listOf("strong", "em", "code", "sup", "sub")) text = "<$mark>$text</$mark>"
        }
        // The link wraps the already-marked text, so the anchor sits outside all mark tags.
        val href = safeHref(run.optString("href"))
        output.append(if (href != null) "<a href='${escapeHtml(href)}'>$text</a>" else text)
    }
    return output.toString()
}

/**
 * Renders a table block, falling back to a paragraph of the block's "text" when rows are missing
 * or their count is outside 1..120.
 */
private fun table(node: JSONObject): String {
    val rows = node.optJSONArray("rows") ?: return "<p>${escapeHtml(node.optString("text"))}</p>"
    if (rows.length() !in 1..120) return "<p>${escapeHtml(node.optString("text"))}</p>"
    val output = StringBuilder()
    // The hint precedes the scroll wrapper; the final style block shows it only below 525px and
    // tightens the wrapper's top margin after it.
    output.append("<div class='table-hint'>左右滑动查看完整表格</div>")
    output.append("<div class='table-wrap' tabindex='0' role='region' aria-label='文章表格'><table>")
    node.optString("caption").takeIf { it.isNotBlank() }?.let { output.append("<caption>${escapeHtml(it)}</caption>") }
    for (rowIndex in 0 until rows.length()) {
        val row = rows.optJSONArray(rowIndex) ?: continue
        // A row with more than 20 cells is dropped entirely, not truncated.
        if (row.length() > 20) continue
        output.append("<tr>")
        for (cellIndex in 0 until row.length()) {
            val cell = row.optJSONObject(cellIndex) ?: continue
            val tag = if (cell.optString("tag") == "th") "th" else "td"
            // optInt gives 0 for a missing key, so the attribute is left out. A value of 1 is also
            // left out, since it matches the default span.
            val colspan = cell.optInt("colspan").takeIf { it in 2..20 }?.let { " colspan='$it'" }.orEmpty()
            val rowspan = cell.optInt("rowspan").takeIf { it in 2..20 }?.let { " rowspan='$it'" }.orEmpty()
            output.append("<$tag$rowspan$colspan>${runs(cell)}</$tag>")
        }
        output.append("</tr>")
    }
    output.append("</table></div>")
    return output.toString()
}

/**
 * Builds the full page, with any style other than "editorial" using only the base rules. The title
 * is escaped, and every fragment appended to output is escaped as it is built.
 */
fun readerHtml(title: String, reader: JSONObject, style: String = "book"): String {
    // The preset sits in its own style block between the base rules and the final block, so
    // final-block rules with the same or higher specificity still win.
    val preset = if (style == "editorial") """
body{background:#fff;color:#252b29;font-family:system-ui,-apple-system,'Noto Sans CJK SC',sans-serif;line-height:1.72}
main{max-width:820px}header{margin-bottom:30px;padding-bottom:27px}h1{font-weight:650;letter-spacing:-.015em}
h2{margin:1.5em 0 .6em}h3{margin:1.3em 0 .5em}p{margin-bottom:1.05em}
blockquote{border-left-color:#385c52}""".trim() else ""
    val blocks = reader.optJSONArray("blocks") ?: JSONArray()
    val output = StringBuilder()
    // Holds the currently open list element. Consecutive li blocks of one type share it, so
    // li(ol), li(ol), p gives <ol><li>…</li><li>…</li></ol><p>…</p>.
    var listTag: String? = null
    // Counting open layouts means a stray layout_end emits nothing and unclosed layouts are closed
    // at the end.
    var openLayouts = 0
    for (index in 0 until blocks.length()) {
        val block = blocks.optJSONObject(index) ?: continue
        val tag = block.optString("tag")
        val neededList = if (tag == "li") {
            if (block.optString("list") == "ol") "ol" else "ul"
        } else null
        // This runs before the tag switch, so any non-li block, including layout markers, closes
        // an open list first.
        if (listTag != neededList) {
            listTag?.let { output.append("</$it>") }
            neededList?.let { output.append("<$it>") }
            listTag = neededList
        }
        when (tag) {
            "layout_start" -> {
                val type = if (block.optString("layout") == "grid") "grid" else "card"
                output.append("<div class='layout layout-$type'>"); openLayouts++
            }
            "layout_end" -> if (openLayouts > 0) { output.append("</div>"); openLayouts-- }
            "img" -> {
                val id = block.optString("asset_id")
                // optJSONObject returns null past the last index, so an image at the end simply
                // has no caption.
                val next = blocks.optJSONObject(index + 1)
                val caption = next?.takeIf { it.optString("tag") == "figcaption" }
                output.append("<figure>")
                if (id.matches(Regex("[a-f0-9-]{36}"))) output.append(readerImage(id, block.optString("alt")))
                else output.append("<div class='missing'>这张配图暂时没能保存，请查看原网页。</div>")
                // A caption is kept even when the image is replaced by the missing-image notice.
                if (caption != null) output.append("<figcaption>${runs(caption)}</figcaption>")
                output.append("</figure>")
            }
            "video" -> {
                // No player is embedded; at most a link to the source is shown, matching the
                // policy that loads nothing but images.
                val source = safeHref(block.optString("source_url"))
                output.append("<figure class='video'>文章中的视频")
                if (source != null) output.append(" · <a href='${escapeHtml(source)}'>在来源播放 ↗</a>")
                output.append("</figure>")
            }
            "table" -> output.append(table(block))
            "figcaption" -> {
                // Skips a caption that the preceding img block already rendered inside its figure.
                if (blocks.optJSONObject(index - 1)?.optString("tag") != "img")
                    output.append("<figcaption>${runs(block)}</figcaption>")
            }
            else -> {
                // Unknown and empty tags render as paragraphs, so block tags never pass straight
                // from the input into the markup.
                val safeTag = if (tag in listOf("h1", "h2", "h3", "h4", "h5", "h6", "p", "blockquote", "pre", "li")) tag else "p"
                output.append("<$safeTag>${runs(block)}</$safeTag>")
            }
        }
    }
    // The list is closed before layouts because a list opened after a layout_start sits inside
    // that layout.
    listTag?.let { output.append("</$it>") }
    repeat(openLayouts) { output.append("</div>") }
    // Output goes in unescaped because every fragment was escaped as it was built. The final style
    // block overrides the base card look of layouts, and only at 800px and wider does layout-grid
    // become a grid.
    return """<!doctype html><html lang="zh-CN"><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=5">
<meta http-equiv="Content-Security-Policy" content="default-src 'none'; img-src https://reader.mivatec.invalid; style-src 'unsafe-inline';">
<style>
:root{color-scheme:light}*{box-sizing:border-box}body{margin:0;background:#fcfbf7;color:#26312e;font-family:'Noto Serif CJK SC','Noto Serif SC',serif;font-size:18px;line-height:1.88;-webkit-text-size-adjust:100%}
main{max-width:760px;margin:0 auto;padding:42px 24px 100px}header{padding-bottom:36px;border-bottom:1px solid #e3e2d9;margin-bottom:38px}h1{font-size:clamp(26px,5vw,40px);line-height:1.35;font-weight:600;letter-spacing:.01em;margin:0}h2{font-size:1.45em;margin:2em 0 .8em}h3{font-size:1.2em;margin:1.7em 0 .7em}p{margin:0 0 1.25em}blockquote{border-left:3px solid #81968d;margin:1.5em 0;padding:.2em 0 .2em 1.1em;color:#4c6259}pre{white-space:pre-wrap;word-break:break-word;background:#f0f1eb;padding:1em;overflow:auto}code{font-family:monospace;font-size:.9em}a{color:#315a4e;text-underline-offset:3px}img{max-width:100%;height:auto;display:block;margin:auto}figure{margin:2em 0}figcaption{font-size:.78em;color:#69736f;text-align:center;margin-top:.55em}.table-wrap{width:100%;overflow-x:auto;margin:1.8em 0}table{border-collapse:collapse;width:max-content;min-width:100%;font-family:system-ui,sans-serif;font-size:.83em;line-height:1.5}td,th{border:1px solid #d8ddd5;padding:.65em .8em;vertical-align:top}th{background:#eff2eb}.layout{display:block;background:#f4f6f2;padding:1.2em;margin:1.2em 0;border-radius:3px}.missing,.video{font-family:system-ui,sans-serif;color:#69736f;background:#f0f2ed;padding:1.3em;text-align:center;font-size:.85em}ul,ol{padding-left:1.4em}li{padding-left:.2em;margin-bottom:.4em}
@media(min-width:800px){main{padding-top:65px}body{font-size:20px}}@media(max-width:400px){main{padding:27px 18px 80px}body{font-size:17px}}
</style><style>$preset</style><style>
/* Continuous reading: hierarchy comes from type and rhythm, not nested boxes. */
body{color:#272d2b;line-height:1.85;overflow-wrap:break-word}
main{max-width:760px;padding:30px 22px 88px}
header{padding-bottom:24px;margin-bottom:30px;border-bottom:1px solid #e3e5e0}
header h1{font-family:system-ui,sans-serif;font-size:clamp(26px,5vw,36px);font-weight:750;line-height:1.4}
h2,h3,h4,h5,h6{font-family:system-ui,sans-serif;line-height:1.5;letter-spacing:0;break-after:avoid}
h2{font-size:1.28em;font-weight:750;margin:2.5em 0 .95em;color:#233e36}
h3{font-size:1.1em;font-weight:700;margin:1.9em 0 .7em}
h4,h5,h6{font-size:1em;font-weight:700;margin:1.5em 0 .45em}
p{margin:0 0 1.15em}strong{font-weight:700}
.layout,.layout-card,.layout-grid{display:block;background:transparent;padding:0;border:0;border-radius:0;min-width:0;margin:0}
.layout-card{overflow-wrap:anywhere}.layout-card + .layout-card{margin-top:1.5em}
.table-wrap{max-width:100%;overflow-x:auto;overscroll-behavior-x:contain;margin:1.6em 0 2em}
.table-hint{display:none;font:13px/1.5 system-ui,sans-serif;color:#707971;margin-top:1.8em}
table{width:100%;min-width:480px;font-size:.82em;line-height:1.65}
th{background:#edf2ee;font-weight:700;text-align:left;color:#2b453c}
td,th{padding:.85em .9em;border:1px solid #dde3dd;min-width:100px;max-width:340px;overflow-wrap:anywhere}
td:first-child{font-weight:600}caption{font-weight:600;text-align:left;margin-bottom:.65em}
@media(min-width:800px){main{padding:48px 36px 100px}.layout-grid{display:grid;grid-template-columns:repeat(auto-fit,minmax(min(100%,260px),1fr));gap:28px}.layout-grid>.layout-card{margin-top:0}}
@media(max-width:400px){main{padding:26px 20px 80px}h2{margin-top:2.2em}}
@media(max-width:525px){.table-hint{display:block}.table-hint + .table-wrap{margin-top:.6em}}
</style></head><body><main><header><h1>${escapeHtml(title)}</h1></header>$output</main></body></html>"""
}
