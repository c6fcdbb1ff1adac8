package com.aliyun.whiteboard.webview;

import android.webkit.WebViewClient;

/**
 * The base of the client that DefaultWebView sets on its web view; it keeps the system's
 * behaviour.
 */
public class SimpleWebViewClient extends WebViewClient {
}
