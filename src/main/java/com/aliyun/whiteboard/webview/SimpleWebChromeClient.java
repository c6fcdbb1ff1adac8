package com.aliyun.whiteboard.webview;

import android.webkit.WebChromeClient;

/**
 * The chrome client that DefaultWebView sets on its web view; it keeps the system's behaviour.
 */
public class SimpleWebChromeClient extends WebChromeClient {
}
