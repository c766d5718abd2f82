package com.fenmetec

import android.webkit.CookieManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.Backend

/**
 * The start: runs the app under Robolectric with the backend stand-in and a push token, and prints
 * its log, the page that the screen shows and what the stand-in received. The normal test run
 * leaves it out; `bash build.sh test -Dtest=Launcher` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        CookieManager.getInstance().setCookie(BACKEND_URL, "sessionid=demo-session")
        Backend.requests.set(0)
        withToken("demo-fcm-token") {
            val activity = launch()
            idleUntil { Backend.tokens.isNotEmpty() }
            println("Screen: WebView showing ${shadowOf(activity.webView()).lastLoadedUrl}")
            println("Backend stand-in: ${Backend.requests} request(s), tokens by session ${Backend.tokens}")
        }
    }
}
