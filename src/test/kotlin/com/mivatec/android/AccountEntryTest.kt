/*
 * Drives the app through registering, signing out, signing in, restarting the activity, losing the
 * session on the server and requesting deletion. After each step it checks the cookie and CSRF
 * value in SessionVault and the API's image cache. SessionAppTest gives these tests their shared
 * gestures: pulling the library list, finding the header's text-less icons by where they sit, and
 * tapping inside the scrolling account pages. Its StubClient signs the same account in separately
 * over HttpURLConnection, so a test can change the server side without the app knowing. Each test
 * starts with register, which returns only once the library shows.
 */
package com.mivatec.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.CacheRequest
import java.net.CacheResponse
import java.net.HttpURLConnection
import java.net.ResponseCache
import java.net.URI
import java.net.URL
import java.net.URLConnection
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Register, sign in, sign out, restore at start, pending deletion, and the session's storage. */
class AccountEntryTest : SessionAppTest() {
    @Test
    fun signOutThenWrongPasswordIsShownThenSignIn() {
        val account = register()
        // The library's covers went through assetBytes into the session's memory cache.
        waitText("慢读的理由")
        val api = appState().api
        // Takes the first item that is not an image and has a thumbnail; first throws if the
        // seeded library holds none.
        val cover = appState().items.first { it.kind != "image" && it.thumbnailId != null }.thumbnailId!!
        // Covers load asynchronously, so the test waits for this entry first; without it, the null
        // check after sign-out would pass without proving anything.
        waitUntil { api.imageCache.get(cover) != null }

        openAccount()
        tapInAccount("退出登录")
        // The text now matches both the page button and the dialog's confirm button; the last
        // match is taken as the confirm.
        rule.onAllNodesWithText("退出登录").onLast().performClick()
        waitText("回来，继续阅读")
        // Sign-out must empty both vault keys and the cover cached above.
        assertNull(vault().get("cookie"))
        assertNull(vault().get("csrf"))
        assertNull(api.imageCache.get(cover))

        type("账号", account)
        type("密码", "not the password at all")
        click("登录")
        waitText("账户或密码不正确")
        // A refused sign-in stores no cookie.
        assertNull(vault().get("cookie"))

        // type appends to the field, so the wrong password is cleared first.
        rule.onNodeWithText("密码").performTextClearance()
        type("密码", PASSWORD)
        click("登录")
        waitText("慢读的理由")
        // The stored cookie keeps its name, as in mivatec_session=<value>.
        assertTrue(vault().get("cookie")!!.startsWith("mivatec_session="))
    }

    @Test
    fun newActivityStartsSignedInWithTheStoredCookie() {
        register()
        val cookie = vault().get("cookie")!!
        // Each vault() call builds a new SessionVault over the application context, so the
        // equality below compares what that storage holds before and after the first activity is
        // destroyed.
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitText("慢读的理由")
            assertTrue(gone("回来，继续阅读"))
            assertEquals(cookie, vault().get("cookie"))
        }
    }

    @Test
    fun sessionEndedOnTheServerEmptiesTheVaultAtTheNextRefresh() {
        val account = register()
        // The second client ends every session of the account on the server, the app's included.
        // The app finds out only at its next request, which the pull starts.
        StubClient(account).post("/api/v1/auth/logout-all")
        pullToRefresh()
        waitText("登录已过期，请重新登录")
        assertTrue(gone("慢读的理由"))
        assertNull(vault().get("cookie"))
        assertNull(vault().get("csrf"))
    }

    @Test
    fun deletionRequestedInTheAccountCentreIsCancelledAtTheNextSignIn() {
        val account = register()
        openAccount()
        tapInAccount("账户安全")
        rule.onNodeWithText("输入密码确认注销").performScrollTo().performTextInput(PASSWORD)
        tapInAccount("申请注销")
        // The last match is again taken as the dialog's confirm button.
        rule.onAllNodesWithText("申请注销").onLast().performClick()
        waitText("注销申请已提交，7 天内可登录取消")
        // Requesting deletion ends the session on the device as well.
        assertNull(vault().get("cookie"))

        type("账号", account)
        type("密码", PASSWORD)
        click("登录")
        // Signing in while deletion is pending shows the pending screen instead of the library.
        waitText("账户注销中")
        waitText("预计清理时间：", substring = true)
        assertTrue(gone("慢读的理由"))

        click("取消注销")
        rule.onAllNodesWithText("取消注销").onLast().performClick()
        waitText("已取消注销，账户已恢复")
        waitText("慢读的理由")
    }

    @Test
    fun bytesFetchedAcrossAClearAreNotCached() {
        register()
        waitText("慢读的理由")
        val api = appState().api
        // A file asset: no row fetches it as a cover, so only these calls touch its cache entry.
        val pdf = appState().items.first { it.kind == "file" }.assetIds.first()
        // The test relies on assetBytes going through HttpURLConnection, which asks the JVM-wide
        // default ResponseCache before it sends a request. This hook clears the session's assets
        // at that moment and returns null, a cache miss, so the bytes still come from the network.
        val previous = ResponseCache.getDefault()
        // The session's assets are cleared while the request is on its way, as a sign-out would.
        ResponseCache.setDefault(object : ResponseCache() {
            override fun get(uri: URI, method: String, headers: Map<String, List<String>>): CacheResponse? {
                // Only a request for this PDF clears the assets, so other requests made meanwhile
                // pass through unchanged.
                if (pdf in uri.path) api.clearCachedAssets()
                return null
            }

            // Storing nothing keeps the app's imageCache the only cache the assertions read.
            override fun put(uri: URI, conn: URLConnection): CacheRequest? = null
        })
        // The default is restored in finally even if the fetch throws, because it is process-wide
        // and would reach later tests.
        val bytes = try { api.assetBytes(pdf) } finally { ResponseCache.setDefault(previous) }
        assertTrue(bytes.isNotEmpty())
        assertNull(api.imageCache.get(pdf))

        // Without the clear, a second fetch is cached and equals the first fetch's bytes.
        api.assetBytes(pdf)
        assertArrayEquals(bytes, api.imageCache.get(pdf))
    }
}

/** The helpers of the account and library tests: the app's vault, the library's gestures, a second client. */
abstract class SessionAppTest : AppTest() {
    /**
     * A new SessionVault is built on every call.
     */
    fun vault() = SessionVault(ApplicationProvider.getApplicationContext())

    /** The library list: the vertical lazy list, not the type chips' row. */
    fun libraryList(): SemanticsNodeInteraction =
        rule.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))

    fun pullToRefresh() {
        waitText("收藏")
        // The swipe starts 20 px inside the list's top edge, so the drag begins on the list
        // itself.
        libraryList().performTouchInput { swipeDown(startY = top + 20f, endY = bottom, durationMillis = 600) }
    }

    /** The header's icon buttons carry no text: they are the clickable nodes level with the title, left to right. */
    fun headerIcon(index: Int): SemanticsNodeInteraction {
        waitText("收藏")
        val title = rule.onNodeWithText("收藏").fetchSemanticsNode().boundsInRoot
        // The row holds every clickable node whose vertical centre lies within the title's height.
        // For example, with the title at y 40..80, a button centred at y 60 joins the row and one
        // centred at y 120 does not. Sorting by left edge makes index 1 the second icon.
        val row = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { it.boundsInRoot.center.y in title.top..title.bottom }
            .sortedBy { it.boundsInRoot.left }
        val id = row[index].id
        // The matcher selects the chosen node by its semantics id, because the icon has no text to
        // match on.
        return rule.onNode(SemanticsMatcher("header icon $index") { it.id == id })
    }

    fun openAccount() {
        headerIcon(1).performClick()
        waitText("你的账户")
    }

    /** Account-centre pages scroll, so the target is brought into view first; actions wait for the page's refresh. */
    fun tapInAccount(text: String) {
        // Waits up to 15 s for an enabled match, then scrolls the first one into view before
        // clicking.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasText(text) and isEnabled())[0].performScrollTo().performClick()
    }

    /** Another client of the same account, signed in over plain HTTP. */
    class StubClient(account: String) {
        private val cookie: String
        private val csrf: String

        /**
         * Signs in with no cookie or CSRF header. It keeps the Set-Cookie value up to its first
         * semicolon (name=value, no attributes) and csrf_token from the JSON body.
         */
        init {
            val conn = send("/api/v1/auth/login", JSONObject().put("identifier", account).put("password", AppTest.PASSWORD), null, null)
            cookie = conn.getHeaderField("Set-Cookie").substringBefore(';')
            csrf = JSONObject(conn.inputStream.reader().readText()).getString("csrf_token")
        }

        fun post(path: String, body: JSONObject = JSONObject()): JSONObject {
            val conn = send(path, body, cookie, csrf)
            // A non-2xx response fails with the path and status code, instead of failing later
            // while reading the body.
            check(conn.responseCode in 200..299) { "$path: ${conn.responseCode}" }
            return JSONObject(conn.inputStream.reader().readText())
        }

        /**
         * Builds a POST with a JSON body and adds each of the two headers only when it is
         * non-null. Writing the body sends the request; callers then read the status and body from
         * the returned connection.
         */
        private fun send(path: String, body: JSONObject, cookie: String?, csrf: String?) =
            (URL(AppTest.origin + path).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                cookie?.let { setRequestProperty("Cookie", it) }
                csrf?.let { setRequestProperty("X-CSRF-Token", it) }
                outputStream.use { it.write(body.toString().toByteArray()) }
            }
    }
}
