package com.mivatec.android

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Image items: list thumbnails, the preview, the original, saving it, and revoked access. */
class SavedImageTest : AppTest() {
    private fun previews() = File(rule.activity.cacheDir, "saved-image-previews").listFiles().orEmpty().filter { it.isFile }

    private fun waitPreview() =
        waitUntil { windowViews().any { it is SavedImageSurface } && gone("正在准备清晰图片") }

    /** The file each picture surface on screen was given; Robolectric's ImageDecoder can't decode files, so the test reads what was handed over. */
    private fun surfaceFiles() = windowViews().filterIsInstance<SavedImageSurface>()
        .mapNotNull { SavedImageSurface::class.java.getDeclaredField("file").apply { isAccessible = true }.get(it) as File? }

    @Test
    fun imageShowsPreviewThenOriginalAndSavesIt() {
        register()
        click("图片")
        // Both image rows show the picture fetched from the item's thumbnail asset.
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("收藏配图").fetchSemanticsNodes().size == 2 }
        click("傍晚的港口")
        waitPreview()
        // The 1600 px original is shown first as its 1280 px preview, from the preview cache.
        val preview = surfaceFiles().single()
        assertEquals(File(rule.activity.cacheDir, "saved-image-previews"), preview.parentFile)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(preview.path, bounds)
        assertEquals(1280, bounds.outWidth)

        click("查看原图 · 172 KB")
        waitText("双指缩放 · 拖动查看")
        waitUntil { surfaceFiles().singleOrNull()?.readBytes()?.contentEquals(seedAsset("harbour.jpg")) == true }

        click("保存原图")
        val shadow = shadowOf(rule.activity)
        waitUntil { shadow.peekNextStartedActivityForResult() != null }
        val request = shadow.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        assertEquals("MivaTec-image.jpg", request.getStringExtra(Intent.EXTRA_TITLE))
        // The picker answers with a document whose written bytes the test keeps.
        val picked = Uri.parse("content://com.example.documents/document/picked.jpg")
        val written = ByteArrayOutputStream()
        shadowOf(rule.activity.contentResolver).registerOutputStream(picked, written)
        shadow.receiveResult(request, Activity.RESULT_OK, Intent().setData(picked))
        waitText("原图已保存")
        assertArrayEquals(seedAsset("harbour.jpg"), written.toByteArray())
    }

    @Test
    fun revokedAccessShowsTheMessageAndClearsTheCachedImage() {
        val account = register()
        openFromChip("图片", "傍晚的港口")
        waitPreview()
        // Deleted for good from another client: the server no longer serves its assets.
        val other = OtherClient(account)
        other.send("DELETE", "/api/v1/items/${other.itemId("image", "傍晚的港口")}/permanent")

        click("查看原图", substring = true)
        waitText("图片访问已失效，请重新登录或刷新收藏")
        assertTrue(windowViews().none { it is SavedImageSurface })
        rule.onNodeWithText("查看原图", substring = true).assertIsNotEnabled()

        click("重试")
        waitUntil { previews().isEmpty() }
        waitText("图片访问已失效，请重新登录或刷新收藏")
    }
}
