/*
 * Launches MainActivity under Robolectric and checks the start-up effects: the first URL loaded,
 * the WebView setup, the notification channel and the notification permission request. Each launch
 * builds a fresh activity, so state from earlier launches in the same test does not change what is
 * checked, apart from granted permissions.
 */
package com.fenmetec

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun showsLoginPageOfDeviceLanguage() {
        // Locale.ROOT has an empty language, so it falls back to "en".
        for ((locale, url) in listOf(Locale.FRENCH to "fr", Locale.ROOT to "en")) {
            Locale.setDefault(locale)
            val webView = launch().webView()
            assertEquals("https://backend.example/$url/login/", shadowOf(webView).lastLoadedUrl)
            assertTrue(webView.settings.javaScriptEnabled)
            // The page-side object must be registered under exactly the name "AndroidInterface".
            assertTrue(shadowOf(webView).getJavascriptInterface("AndroidInterface") is WebAppInterface)
        }
    }

    @Test
    fun createsNotificationChannel() {
        val activity = launch()
        val channel = activity.getSystemService(NotificationManager::class.java)!!
            .getNotificationChannel(NotificationHelper.CHANNEL_ID)
        assertEquals(activity.getString(R.string.notification_channel_name), channel.name)
    }

    @Test
    fun asksNotificationPermissionOnlyWhenNotGranted() {
        // Without the grant, launch asks for POST_NOTIFICATIONS alone; after granting it, the next
        // launch makes no request.
        assertEquals(POST_NOTIFICATIONS, shadowOf(launch()).lastRequestedPermission.requestedPermissions.single())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS)
        assertNull(shadowOf(launch()).lastRequestedPermission)
    }
}
