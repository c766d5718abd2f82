/*
 * Robolectric tests that call the WebView's chrome client directly with a fake FileChooserParams.
 * After each call they idle the main looper so the posted launch runs, read the started intent
 * from the shadow activity, and feed results back with receiveResult. Every answer the page's
 * callback gets is appended to received, so a test can check both what was answered and how many
 * times. A last test checks that back gestures walk the WebView history and stop once it is empty.
 */
package com.fenmetec

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FileUploadTest {
    /**
     * Reports a fixed mode and accept types; the other members return null or false, since the
     * chooser code reads only mode and acceptTypes.
     */
    private class Params(private val mode: Int, private vararg val types: String) : FileChooserParams() {
        override fun getMode() = mode
        override fun getAcceptTypes() = arrayOf(*types)
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = null
    }

    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private val received = mutableListOf<Array<Uri>?>()
    /**
     * Each answer becomes one entry, so received.single() asserts that exactly one answer arrived.
     */
    private val callback = ValueCallback<Array<Uri>> { received.add(it) }
    private val first = Uri.parse("content://files/1")
    private val second = Uri.parse("content://files/2")

    @Before
    fun launchApp() {
        activity = launch()
        webView = activity.webView()
    }

    private fun showChooser(params: Params) =
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, callback, params)

    /** Opens the chooser for the page and gives the intent that it started. */
    private fun choose(params: Params): Intent {
        assertTrue(showChooser(params))
        // The launch is posted to the main looper; without idling, no intent would have been
        // started yet.
        shadowOf(Looper.getMainLooper()).idle()
        // Taking the next started intent consumes it, so each choose call sees its own request.
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    private fun answer(intent: Intent, resultCode: Int, data: Intent?) {
        shadowOf(activity).receiveResult(intent, resultCode, data)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun singlePickReachesPage() {
        val intent = choose(Params(FileChooserParams.MODE_OPEN, ".pdf"))
        assertEquals(Intent.ACTION_GET_CONTENT, intent.action)
        assertEquals("application/pdf", intent.type)
        answer(intent, Activity.RESULT_OK, Intent().setData(first))
        assertArrayEquals(arrayOf(first), received.single())
    }

    @Test
    fun mimeTypePassesOnAndDefaultsToAll() {
        assertEquals("image/png", choose(Params(FileChooserParams.MODE_OPEN, "image/png")).type)
        assertEquals("*/*", choose(Params(FileChooserParams.MODE_OPEN)).type)
        assertEquals("*/*", choose(Params(FileChooserParams.MODE_OPEN, "")).type)
    }

    @Test
    fun multiplePickReachesPage() {
        val intent = choose(Params(FileChooserParams.MODE_OPEN_MULTIPLE, "image/*"))
        assertTrue(intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // Two URIs in ClipData form the multi-select result, and both must reach the page in
        // order.
        val clip = ClipData.newRawUri(null, first).apply { addItem(ClipData.Item(second)) }
        answer(intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertArrayEquals(arrayOf(first, second), received.single())
    }

    @Test
    fun cancelGivesEmptyArray() {
        answer(choose(Params(FileChooserParams.MODE_OPEN)), Activity.RESULT_CANCELED, null)
        // Cancelling yields an empty array rather than null.
        assertEquals(0, received.single()!!.size)
    }

    @Test
    fun pendingAndFinishingRequestsGetNull() {
        choose(Params(FileChooserParams.MODE_OPEN))
        // The second request answers the first with null and stays pending itself, so only one
        // null is recorded.
        choose(Params(FileChooserParams.MODE_OPEN))
        assertEquals(listOf<Array<Uri>?>(null), received)
        activity.finish()
        // Once the activity is finishing, the request is still accepted, but it is answered with
        // null at once.
        assertTrue(showChooser(Params(FileChooserParams.MODE_OPEN)))
        assertEquals(listOf<Array<Uri>?>(null, null), received)
    }

    @Test
    fun backGoesBackInWebViewWhileItCan() {
        val client = shadowOf(webView).webViewClient
        val loginUrl = webView.url
        // Adds login and dashboard entries, and reports each one through doUpdateVisitedHistory so
        // canGoBack becomes true; idling then lets recomposition enable BackHandler.
        for (url in listOf(loginUrl, "$BACKEND_URL/en/dashboard/")) {
            shadowOf(webView).pushEntryToHistory(url)
            client.doUpdateVisitedHistory(webView, url, false)
        }
        shadowOf(Looper.getMainLooper()).idle()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(loginUrl, webView.url)
        // Back at the first entry, canGoBack turns false, so the second back press skips the
        // WebView and goBackInvocations stays at 1.
        client.doUpdateVisitedHistory(webView, webView.url, false)
        shadowOf(Looper.getMainLooper()).idle()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
    }
}
