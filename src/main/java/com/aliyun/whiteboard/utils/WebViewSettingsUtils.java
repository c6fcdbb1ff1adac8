/*
 * Turns on JavaScript and DOM storage in a web view's settings, and removes three named JavaScript
 * interfaces from a web view; the two methods share no state and can be called in either order.
 */
package com.aliyun.whiteboard.utils;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Sets the board web view up for the remote board page and its "aliyunBoardJS" bridge.
 */
public class WebViewSettingsUtils {

    /**
     * The page and the bridge are script, so JavaScript is on; the page keeps its state in DOM
     * storage.
     */
    public static WebSettings getWebSettings(Context context, WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Returns the same settings object it was given, so calls can be chained; the context
        // argument is unused.
        return settings;
    }

    /**
     * Removes the interfaces that the system itself may inject into every page.
     */
    public static void removeSystemJavascriptInterface(WebView webView) {
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
    }
}
