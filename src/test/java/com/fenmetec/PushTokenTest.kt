/*
 * Tests token registration end to end against the Backend HTTP server in stubs, which records the
 * registered token of each sessionid and counts requests. Both records are cleared before each
 * test. withToken makes FirebaseMessaging return a given token, and idleUntil runs the main looper
 * until the coroutine's effect shows or five seconds pass.
 */
package com.fenmetec

import android.content.Context
import android.webkit.CookieManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Backend

@RunWith(RobolectricTestRunner::class)
class PushTokenTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val prefs get() = context.getSharedPreferences(FCMHelper.PREFS_NAME, Context.MODE_PRIVATE)

    @Before
    fun resetBackend() {
        Backend.tokens.clear()
        Backend.requests.set(0)
    }

    @Test
    fun launchRegistersTokenOfLoggedInUser() {
        // The cookie is stored before launch, so the launch sync finds a session.
        CookieManager.getInstance().setCookie(BACKEND_URL, "sessionid=s1")
        withToken("token-1") {
            launch()
            assertTrue(idleUntil { Backend.tokens["s1"] == "token-1" })
        }
    }

    @Test
    fun loginSyncsTokenWithItsSession() {
        val webView = launch().webView()
        val client = shadowOf(webView).webViewClient
        // The login page finishes first, so the dashboard finishing afterwards counts as a login;
        // the cookie is set in between, as a login would set it.
        client.onPageFinished(webView, "$BACKEND_URL/en/login/")
        CookieManager.getInstance().setCookie(BACKEND_URL, "sessionid=s2")
        withToken("token-2") {
            client.onPageFinished(webView, "$BACKEND_URL/en/dashboard/")
            assertTrue(idleUntil { Backend.tokens["s2"] == "token-2" })
        }
    }

    @Test
    fun syncSendsNothingWithoutTokenOrSession() {
        // Outside withToken no token can be obtained, so the sync ends before any request is made.
        val noToken = TokenSyncHelper.syncTokenIfNeeded(context, "sessionid=s3")
        assertTrue(idleUntil { noToken.isCompleted })
        withToken("token-3") {
            // A cookie string without sessionid counts as logged out.
            val noSession = TokenSyncHelper.syncTokenIfNeeded(context, "csrftoken=c3")
            assertTrue(idleUntil { noSession.isCompleted })
        }
        assertEquals(0, Backend.requests.get())
    }

    @Test
    fun launchSyncSkipsSyncedTokenThatLoginSends() {
        CookieManager.getInstance().setCookie(BACKEND_URL, "sessionid=s4")
        // commit writes synchronously, so the launch sync already sees the token as synced.
        prefs.edit().putString(FCMHelper.KEY_SYNCED_TOKEN, "token-4").commit()
        withToken("token-4") {
            // Without explicit cookies the recorded token matches, so nothing is sent; the
            // explicit cookies on the next call bypass that check.
            val atLaunch = TokenSyncHelper.syncTokenIfNeeded(context)
            assertTrue(idleUntil { atLaunch.isCompleted })
            assertEquals(0, Backend.requests.get())
            val atLogin = TokenSyncHelper.syncTokenIfNeeded(context, "sessionid=s4")
            assertTrue(idleUntil { atLogin.isCompleted })
            assertEquals("token-4", Backend.tokens["s4"])
        }
    }

    @Test
    fun onlyAcceptedTokenIsRecordedAsSynced() = runBlocking {
        val url = "$BACKEND_URL/api/users/fcm/register_fcm"
        // Backend answers 403 without a sessionid, so nothing is recorded; the second call gets a
        // 200 and records the token.
        FCMHelper.sendTokenToBackend(context, "token-5", url, "csrftoken=c5")
        assertNull(prefs.getString(FCMHelper.KEY_SYNCED_TOKEN, null))
        FCMHelper.sendTokenToBackend(context, "token-5", url, "sessionid=s5")
        assertEquals("token-5", prefs.getString(FCMHelper.KEY_SYNCED_TOKEN, null))
    }
}
