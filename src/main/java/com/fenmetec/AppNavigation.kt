/*
 * Shows the app's whole interface, which is only the WebViewWrapper screen.
 */
package com.fenmetec

import androidx.compose.runtime.Composable

@Composable
fun AppNavigation() {
    WebViewWrapper()
}
