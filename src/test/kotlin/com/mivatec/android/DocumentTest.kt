/*
 * Opens the seeded file items from the library's 文件 chip and checks how each one is shown. A PDF
 * is paged through PdfRenderer, a .docx is refused by the local check and handed to another app
 * through a content URI, and a plain-text file fails to download, is retried and then shows its
 * segments. The PDF test installs the two shadows below. PdfRendererShadow reads the page count
 * from the file's bytes, and PdfPageShadow gives every page a fixed size and draws nothing, so the
 * app's paging runs without producing pixels.
 */
package com.mivatec.android

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import java.io.FileInputStream
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** File items: the PDF view, the local office check, handing a file to another app, and text segments. */
class DocumentTest : AppTest() {
    @Test
    @Config(shadows = [PdfRendererShadow::class, PdfPageShadow::class])
    fun pdfOpensInThePdfViewAndTurnsPages() {
        register()
        openFromChip("文件", "读书笔记（PDF）")
        waitText("第 1 / 2 页 · 原文件预览")
        waitDescribed("PDF 第 1 页")
        // The first page disables 上一页 and the last page disables 下一页.
        rule.onNodeWithText("上一页").assertIsNotEnabled()
        click("下一页")
        waitText("第 2 / 2 页 · 原文件预览")
        waitDescribed("PDF 第 2 页")
        rule.onNodeWithText("下一页").assertIsNotEnabled()
        click("上一页")
        waitText("第 1 / 2 页 · 原文件预览")
    }

    @Test
    fun docxIsRefusedByTheCheckAndOpensInAnotherApp() {
        register()
        openFromChip("文件", "项目周会纪要")
        waitText("这份文件暂时无法显示，可能受密码保护、已损坏或包含暂不支持的内容。原文件仍已保存。")
        click("打开文件")
        val shadow = shadowOf(rule.activity)
        // peek leaves the intent queued, so nextStartedActivity below takes that same ACTION_VIEW
        // intent.
        waitUntil { shadow.peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val intent = shadow.nextStartedActivity
        val uri = intent.data!!
        assertEquals("content", uri.scheme)
        assertEquals("com.mivatec.android.files", uri.authority)
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", intent.type)
        // The read grant lets the receiving app open the content URI.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The file the content resolver serves must match the seed file byte for byte.
        assertArrayEquals(seedAsset("meeting-minutes.docx"), rule.activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
    }

    @Test
    fun failedDownloadIsRetriedThenAPlainTextFileShowsItsSegments() {
        // Asset requests are made to fail only after registration, so that sign-in and the list
        // still load; finally turns failure off again for the retry and for later tests.
        FailingNetwork.install()
        register()
        FailingNetwork.failAssets = true
        try {
            openFromChip("文件", "Packing list")
            waitText("文件下载未完成，请检查网络后重试。")
        } finally {
            FailingNetwork.failAssets = false
        }
        // While the download has failed, no 打开文件 button is offered.
        assertTrue(gone("打开文件"))
        click("重试下载")
        waitText("提取文字 · 非原文件排版")
        waitText("第 2 行")
        waitText("Waterproof jacket and spare socks")
        waitText("打开文件")
    }
}

/** PdfRenderer has no Robolectric shadow: this one counts the pages of the real file and draws nothing. */
@Implements(PdfRenderer::class)
class PdfRendererShadow {
    @RealObject
    private lateinit var renderer: PdfRenderer
    private var pages = 0

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // ISO_8859_1 maps each byte to exactly one char, so a binary file survives as text for the
        // regex.
        val text = FileInputStream(input.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
        // The \b stops /Type /Pages tree nodes from counting as pages. A file with one /Pages node
        // and two /Page objects gives a count of 2.
        pages = Regex("""/Type\s*/Page\b""").findAll(text).count()
        // The constructor throws IOException when the %PDF- header is missing or no page is found.
        if (!text.startsWith("%PDF-") || pages == 0) throw IOException("not a PDF")
    }

    @Implementation
    protected fun getPageCount(): Int = pages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        // An index outside 0..pages-1 throws IllegalArgumentException.
        require(index in 0 until pages)
        // Builds the Page reflectively and passes the real renderer. PdfPageShadow replaces the
        // constructor, so nothing native runs.
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, renderer),
            ClassParameter.from(Int::class.javaPrimitiveType!!, index),
        )
    }

    @Implementation
    protected fun close() = Unit
}

@Implements(PdfRenderer.Page::class)
class PdfPageShadow {
    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) = Unit

    /**
     * Every page reports the same fixed width and height, whatever the file contains.
     */
    @Implementation
    protected fun getWidth(): Int = 612

    @Implementation
    protected fun getHeight(): Int = 792

    /**
     * render leaves the bitmap untouched.
     */
    @Implementation
    protected fun render(bitmap: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) = Unit

    @Implementation
    protected fun close() = Unit
}
