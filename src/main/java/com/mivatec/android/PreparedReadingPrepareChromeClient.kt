/*
 * Handles a WebView's dialogs and permission requests without showing any UI. Permission and
 * geolocation requests are refused, and alert, confirm and prompt are cancelled. A beforeunload
 * prompt is confirmed, so leaving a page never stalls on it.
 */
package com.mivatec.android

import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView

internal class PreparedReadingPrepareChromeClient : WebChromeClient() {
    override fun onPermissionRequest(request: PermissionRequest) = request.deny()
    /**
     * Returning true marks the dialog as handled; cancel makes confirm yield false and prompt
     * yield null to the page.
     */
    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult): Boolean = true.also { result.cancel() }
    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult): Boolean = true.also { result.cancel() }
    override fun onJsPrompt(view: WebView?, url: String?, message: String?, default: String?, result: JsPromptResult): Boolean = true.also { result.cancel() }
    override fun onJsBeforeUnload(view: WebView?, url: String?, message: String?, result: JsResult): Boolean = true.also { result.confirm() }
    override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) = callback.invoke(origin, false, false)
}
