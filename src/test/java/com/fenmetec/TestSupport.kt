package com.fenmetec

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.view.children
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Hands FirebaseMessaging the token that Google Play services, not on these machines, would give. */
fun <T> withToken(token: String, block: () -> T): T = Mockito.mockStatic(FirebaseMessaging::class.java).use {
    val messaging = Mockito.mock(FirebaseMessaging::class.java)
    Mockito.`when`(messaging.token).thenReturn(Tasks.forResult(token))
    it.`when`<FirebaseMessaging>(FirebaseMessaging::getInstance).thenReturn(messaging)
    block()
}

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun MainActivity.webView(): WebView = findWebView(window.decorView)!!

private fun findWebView(view: View): WebView? =
    view as? WebView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { findWebView(it) }

/** Runs the main looper until done() holds, for five seconds at most. */
fun idleUntil(done: () -> Boolean): Boolean {
    repeat(250) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}
