/*
 * Builds one WebView per composition, configures it fully and loads the login page in the device's
 * language. Its chrome client answers file inputs through MainActivity's launchers and the
 * callback stored on the activity. Its view client keeps canGoBack current and, on leaving a login
 * page, starts a token sync with that page's cookies. DisposableEffect publishes the instance to
 * the webView state that BackHandler uses, and destroys it when the composable leaves. canGoBack
 * enables BackHandler only while the WebView has history.
 */
package com.fenmetec

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun WebViewWrapper(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Stays null until the DisposableEffect runs, so BackHandler never acts on a WebView that has
    // not been published yet.
    var webView by remember { mutableStateOf<WebView?>(null) }
    // Written from WebView callbacks; each change recomposes and switches BackHandler on or off.
    var canGoBack by remember { mutableStateOf(false) }
    // Computed once from the default locale, so a locale change while the screen is composed does
    // not change the loaded page.
    val loginUrl = remember { LanguageHelper.getLoginUrl() }

    // Create the WebView instance once and keep it across recompositions
    val webViewInstance = remember {
        Log.d("MainActivity", "Creating WebView instance")
        // Built with the composition's context, the activity; the remember block runs once, so
        // every setting and the first load happen once per composition.
        WebView(context).apply {
            // ============================================================
            // The WebView is fully configured before loadUrl():
            // Clients → Interfaces → Settings → Load URL
            // ============================================================

            Log.d("MainActivity", "WebView created, setting up clients")

            // WebChromeClient for file uploads
            Log.d("MainActivity", "Setting up WebChromeClient for file uploads")
            webChromeClient = object : WebChromeClient() {
                // Returning true promises that filePathCallback will be answered exactly once,
                // either by the launcher result or by one of the null answers below. Returning
                // false hands the request back to the WebView.
                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    Log.d("MainActivity", "=== onShowFileChooser CALLED ===")
                    Log.d("MainActivity", "onShowFileChooser: File chooser requested")
                    Log.d("MainActivity", "onShowFileChooser: filePathCallback = ${filePathCallback != null}")
                    Log.d("MainActivity", "onShowFileChooser: fileChooserParams = ${fileChooserParams != null}")

                    // The activity is looked up through its static accessor rather than captured,
                    // since this client can outlive the activity that created it.
                    val currentActivity = MainActivity.getInstance()
                    Log.d("MainActivity", "onShowFileChooser: currentActivity = ${currentActivity != null}")

                    // Check if activity is valid
                    if (currentActivity == null) {
                        Log.e("MainActivity", "onShowFileChooser: Activity instance is null!")
                        // Answering null ends the page's request as cancelled, so it is not left
                        // waiting for files that will never arrive.
                        filePathCallback?.onReceiveValue(null)
                        return true
                    }

                    if (currentActivity.isFinishing) {
                        Log.e("MainActivity", "onShowFileChooser: Activity is finishing!")
                        filePathCallback?.onReceiveValue(null)
                        return true
                    }

                    // With no callback there is nothing to answer, so the request is declined.
                    if (filePathCallback == null) {
                        Log.e("MainActivity", "onShowFileChooser: filePathCallback is null!")
                        return false
                    }

                    // Cancel any previous callback
                    Log.d("MainActivity", "onShowFileChooser: Cancelling previous callback if exists")
                    // A request still pending is answered with null before it is replaced, so each
                    // callback gets exactly one answer; two chooser requests in a row give the
                    // first one null.
                    currentActivity.fileUploadCallback?.onReceiveValue(null)
                    currentActivity.fileUploadCallback = filePathCallback
                    Log.d("MainActivity", "onShowFileChooser: Stored new file upload callback")

                    try {
                        // Determine if multiple file selection is allowed
                        val isMultiple = fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE
                        Log.d("MainActivity", "onShowFileChooser: isMultiple = $isMultiple")

                        // Get accepted file types
                        val acceptTypes = fileChooserParams?.acceptTypes
                        Log.d("MainActivity", "onShowFileChooser: acceptTypes = ${acceptTypes?.joinToString()}")

                        val mimeType = if (acceptTypes?.isNotEmpty() == true && acceptTypes[0].isNotBlank()) {
                            val firstType = acceptTypes[0]
                            // Check if it's already a MIME type or a file extension
                            if (firstType.startsWith(".")) {
                                // It's a file extension, convert to MIME type
                                Log.d("MainActivity", "onShowFileChooser: Converting extension $firstType to MIME type")
                                // The lowercase call lets ".PDF" match ".pdf"; each extension maps
                                // to exactly one MIME type.
                                when (firstType.lowercase()) {
                                    ".pdf" -> "application/pdf"
                                    ".doc" -> "application/msword"
                                    ".docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                                    ".xls" -> "application/vnd.ms-excel"
                                    ".xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                                    ".ppt" -> "application/vnd.ms-powerpoint"
                                    ".pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
                                    ".txt" -> "text/plain"
                                    ".csv" -> "text/csv"
                                    ".jpg", ".jpeg" -> "image/jpeg"
                                    ".png" -> "image/png"
                                    ".gif" -> "image/gif"
                                    ".bmp" -> "image/bmp"
                                    ".webp" -> "image/webp"
                                    ".zip" -> "application/zip"
                                    ".rar" -> "application/x-rar-compressed"
                                    ".mp3" -> "audio/mpeg"
                                    ".mp4" -> "video/mp4"
                                    else -> {
                                        // An unlisted extension, for example ".heic", opens the
                                        // chooser for any file type.
                                        Log.d("MainActivity", "onShowFileChooser: Unknown extension $firstType, using */*")
                                        "*/*"
                                    }
                                }
                            } else {
                                // It's already a MIME type
                                Log.d("MainActivity", "onShowFileChooser: Already a MIME type: $firstType")
                                firstType
                            }
                        } else {
                            "*/*"
                        }
                        Log.d("MainActivity", "onShowFileChooser: Final mimeType = $mimeType")

                        // Launch file chooser on main thread
                        Log.d("MainActivity", "onShowFileChooser: Posting to main thread handler")
                        // The launch runs on a later turn of the main looper, so the activity is
                        // fetched and checked again inside the posted block.
                        Handler(Looper.getMainLooper()).post {
                            Log.d("MainActivity", "onShowFileChooser: Handler post executed")
                            val activity = MainActivity.getInstance()
                            Log.d("MainActivity", "onShowFileChooser: Activity from getInstance = ${activity != null}")

                            if (activity == null) {
                                Log.e("MainActivity", "onShowFileChooser: Activity is null in handler!")
                                // The callback was checked for null before posting, so it can be
                                // answered directly here.
                                filePathCallback.onReceiveValue(null)
                                return@post
                            }

                            if (activity.isFinishing) {
                                Log.e("MainActivity", "onShowFileChooser: Activity is finishing in handler!")
                                filePathCallback.onReceiveValue(null)
                                return@post
                            }

                            try {
                                Log.d("MainActivity", "onShowFileChooser: Attempting to launch file chooser (multiple=$isMultiple)")

                                if (isMultiple) {
                                    // The two launchers differ in how many files they return; the
                                    // multiple one starts an intent that allows several
                                    // selections.
                                    activity.multipleFileChooserLauncher.launch(mimeType)
                                    Log.d("MainActivity", "onShowFileChooser: Multiple file chooser launcher called")
                                } else {
                                    activity.fileChooserLauncher.launch(mimeType)
                                    Log.d("MainActivity", "onShowFileChooser: Single file chooser launcher called")
                                }

                                Log.d("MainActivity", "onShowFileChooser: File chooser launched successfully")
                            } catch (e: Exception) {
                                Log.e("MainActivity", "onShowFileChooser: Exception launching file chooser", e)
                                // The stored callback is cleared before answering, so nothing
                                // answers it a second time later.
                                activity.fileUploadCallback = null
                                filePathCallback.onReceiveValue(null)
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("MainActivity", "onShowFileChooser: Exception in setup", e)
                        // Setup failed before anything was posted, so the stored callback is
                        // cleared and answered here, once.
                        currentActivity.fileUploadCallback = null
                        filePathCallback.onReceiveValue(null)
                        return false
                    }

                    Log.d("MainActivity", "onShowFileChooser: Returning true")
                    // Reached after the launch has been posted; the stored callback will be
                    // answered later, when the activity gets its result.
                    return true
                }
            }

            Log.d("MainActivity", "WebChromeClient set: ${webChromeClient != null}")

            // WebViewClient
            webViewClient = object : WebViewClient() {
                // Records whether the previous finished page was a login page; it starts false, so
                // the first page to load never counts as a login.
                private var wasOnLoginPage = false

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    Log.d("MainActivity", "Page finished loading: $url")

                    // Update canGoBack state
                    canGoBack = view?.canGoBack() == true

                    // Check if user just logged in (came from login page)
                    if (url != null) {
                        // Plain substring tests anywhere in the URL: "/en/login/?next=/x" counts
                        // as a login page, while "/en/dashboard/" does not.
                        val isLoginPage = url.contains("/login") ||
                                url.contains("/signin") ||
                                url.contains("/sign-in")

                        // Only a login page followed by a non-login page triggers the sync;
                        // reloading the login page, or moving between two other pages, does not.
                        if (wasOnLoginPage && !isLoginPage) {
                            Log.d("MainActivity", "🔐 Login detected! User navigated from login page to: $url")

                            // Read the session cookies for the token sync
                            val cookieManager = CookieManager.getInstance()
                            // These cookies are passed on explicitly, so TokenSyncHelper sends the
                            // token even when it matches the recorded one, and the new session is
                            // tied to it. A null value makes the helper fall back to the cookie
                            // store and to its already-synced check.
                            val cookies = cookieManager.getCookie(url)
                            Log.d("DEBUG_AUTH", "🍪 Django Auth Cookies present: ${cookies != null}")

                            // Always run sync when there's a transition - TokenSyncHelper will decide
                            Log.d("MainActivity", "Checking if FCM token sync needed...")
                            // Starts a coroutine and returns at once; this page callback does not
                            // wait for the request.
                            TokenSyncHelper.syncTokenIfNeeded(context, cookies)
                        }

                        // Updated after the check, so the next page is compared with this one.
                        wasOnLoginPage = isLoginPage

                        if (isLoginPage) {
                            Log.d("MainActivity", "User is on login page")
                        }
                    }
                }

                // History updates refresh canGoBack as soon as an entry is added, without waiting
                // for onPageFinished.
                override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                    super.doUpdateVisitedHistory(view, url, isReload)
                    canGoBack = view?.canGoBack() == true
                }

                // False keeps every navigation, including links to other hosts, inside this
                // WebView.
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    // Let WebView handle all URLs
                    return false
                }
            }

            // JavaScript Interface
            addJavascriptInterface(WebAppInterface(context), "AndroidInterface")

            // WebView Settings
            settings.apply {
                // The page needs JavaScript to run, and the AndroidInterface object is only
                // reachable from it.
                javaScriptEnabled = true
                domStorageEnabled = true
                // Together with useWideViewPort, pages without a viewport meta tag are laid out
                // wide and zoomed out to fit the screen.
                loadWithOverviewMode = true
                useWideViewPort = true
                builtInZoomControls = true
                // Pinch zoom stays available while the on-screen zoom buttons stay hidden.
                displayZoomControls = false
                setSupportZoom(true)

                javaScriptCanOpenWindowsAutomatically = true

                // Allow file access for uploads
                allowFileAccess = true
                allowContentAccess = true

                // Multiple windows are disabled
                setSupportMultipleWindows(false)
            }

            Log.d("MainActivity", "WebView settings - allowFileAccess: ${settings.allowFileAccess}")
            Log.d("MainActivity", "WebView settings - allowContentAccess: ${settings.allowContentAccess}")
            Log.d("MainActivity", "WebView settings - javaScriptEnabled: ${settings.javaScriptEnabled}")

            Log.d("MainActivity", "WebView settings configured")

            // ============================================================
            // Load the URL
            // ============================================================
            Log.d("MainActivity", "Loading URL: $loginUrl")
            // Loading comes last so that both clients already see the first page; otherwise its
            // onPageFinished would be missed, and wasOnLoginPage would not be set for the login
            // transition.
            loadUrl(loginUrl)
            Log.d("MainActivity", "URL loaded")
        }
    }

    // Handle WebView Lifecycle (cleanup when composable leaves composition)
    DisposableEffect(webViewInstance) {
        // The state is written in an effect rather than during composition, and BackHandler reads
        // it from there.
        webView = webViewInstance
        onDispose {
            // Clear the reference and release the WebView with its activity context
            webView = null
            // The destroyed instance must not be used again; a new composition remembers and
            // builds a fresh one.
            webViewInstance.destroy()
        }
    }

    // Handle Back Gesture/Button in Compose
    BackHandler(enabled = canGoBack) {
        // BackHandler is disabled while canGoBack is false, so back then reaches the activity
        // instead of the WebView.
        webView?.goBack()
    }

    // Render the WebView
    AndroidView(
        factory = { webViewInstance },
        modifier = modifier
            .fillMaxSize()
            .statusBarsPadding()
    )
}
