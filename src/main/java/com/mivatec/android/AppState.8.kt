/*
 * Runs reader actions for library items as coroutines in viewModelScope: each calls the api, then
 * updates the shared selected and web state or posts a notice, and sends any exception to fail.
 * Capture requests are followed by pollReader, and the companion factory builds the instance with
 * an api bound to the application context.
 */
package com.mivatec.android

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import java.net.URI

class AppState(val api: MivatecApi) : ViewModel() {
    private fun pathOf(url: String): String? = runCatching {
        URI(url).path
    }.getOrNull()

    // A loose (non-identical) match is accepted only when it is unambiguous on both sides.
    private fun uniqueResourceMatch(
        missing: Set<String>,
        images: List<RenderedArticleImage>,
        wanted: String,
        source: String
    ): Boolean {
        if (wanted == source) return true
        if (!sameToutiaoImageResource(wanted, source)) return false
        val exactMatches = missing.count { sameToutiaoImageResource(wanted, it) }
        val sourceMatches = images.count { image ->
            (listOf(image.displayedUrl) + image.aliases).any { sameToutiaoImageResource(source, it) }
        }
        // Both counts must be exactly one, so if two missing URLs resemble wanted, or two images'
        // URLs or aliases resemble source, the loose match is rejected.
        return exactMatches == 1 && sourceMatches == 1
    }

    fun retryReader(item: LibraryItem) = viewModelScope.launch {
        // Items for which originalPreferred holds only get a notice and request no capture.
        if (originalPreferred(item)) {
            setNotice("这类内容请在原网页观看"); return@launch
        }
        try { api.requestServerCapture(item.id); pollReader(item.id) } catch (exc: Exception) { fail(exc) }
    }

    fun upgradeReader(item: LibraryItem) = viewModelScope.launch {
        if (originalPreferred(item)) {
            setNotice("这类内容请在原网页观看"); return@launch
        }
        try { api.requestServerCapture(item.id, true); setNotice("已开始更新阅读版，原文仍可继续阅读"); pollReader(item.id) } catch (exc: Exception) { fail(exc) }
    }

    fun rateReader(item: LibraryItem, rating: String) = viewModelScope.launch {
        val current = web ?: return@launch
        val version = current.readerVersion ?: return@launch
        // Sending the rating that is already stored toggles it off by sending clear instead.
        val value = if (current.readerFeedback == rating) "clear" else rating
        try {
            val saved = api.rateReader(item.id, version, value)
            // The saved value is applied only while the same item is still selected with an
            // unchanged reader version, so a late reply cannot overwrite newer state.
            if (selected?.id == item.id && web?.readerVersion == version) {
                web = web?.copy(readerFeedback = saved)
                setNotice(if (saved == null) "已撤销反馈" else "解析反馈已保存")
            }
        } catch (exc: ApiException) {
            // A 409 reply means the reader version changed: web is reloaded, or kept if that
            // reload fails, and the user is asked to rate again.
            if (exc.status == 409) {
                web = runCatching { api.webViews(item.id) }.getOrNull() ?: web
                setNotice("阅读版已更新，请重新评价")
            } else fail(exc)
        } catch (exc: Exception) { fail(exc) }
    }

    fun markRead(item: LibraryItem, read: Boolean = true) = viewModelScope.launch {
        try { replace(api.setRead(item, read)) } catch (exc: Exception) { fail(exc) }
    }

    companion object {
        fun factory(context: Context): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    AppState(MivatecApi(context.applicationContext)) as T
            }
    }
}
