/*
 * Wraps one Android WebView that serves as both the whiteboard's rendering surface and its
 * JavaScript executor. The constructor creates the view, applies settings through
 * WebViewSettingsUtils and installs clients that refuse in-page navigation. Callers then register
 * bridge objects, load the board page and run scripts whose results come back through
 * InvokeAPIResultListener. Lifecycle calls are forwarded to the view, and onDestroy tears it down
 * for good.
 */
package com.aliyun.whiteboard.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.aliyun.whiteboard.InvokeAPIResultListener;
import com.aliyun.whiteboard.utils.L;
import com.aliyun.whiteboard.utils.WebViewSettingsUtils;

public class DefaultWebView implements IWhiteboardWebView {

    private final WebView webView;

    public DefaultWebView(Context context) {
        webView = new WebView(context);
        L.i("initWebView()");
        WebViewSettingsUtils.getWebSettings(context, webView.getSettings());
        WebViewSettingsUtils.removeSystemJavascriptInterface(webView);
        initListener();
        L.i("WebView UserArgent："+webView.getSettings().getUserAgentString());
    }

    @Override
    @SuppressLint("JavascriptInterface")
    public void addJavascriptInterface(Object object, String name) {
        // Public methods of object annotated with @JavascriptInterface become callable from page
        // scripts through the global named name.
        webView.addJavascriptInterface(object, name);
    }

    private void initListener() {
        webView.setWebChromeClient(new SimpleWebChromeClient());
        webView.setWebViewClient(new SimpleWebViewClient() {

            // 旧版本的shouldOverrideUrlLoading的回调，已经被替代
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                L.i("shouldOverrideUrlLoading：" + url);
                // Returning true cancels each navigation the page itself starts; loadUrl calls
                // from native code do not pass through here, so the board page still loads.
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Same policy for the request-based callback used on newer API levels, but without
                // logging.
                return true;
            }
        });
    }

    @Override
    public View getBoardRenderView() {
        return webView;
    }

    @Override
    public void onPause() {
        L.i("onPause()");
        webView.onPause();
    }

    @Override
    public void onResume() {
        L.i("onResume()");
        webView.onResume();
    }


    /**
     * 释放webview资源：
     * 清除浏览记录，从父容器中移除，加载空白页并停止加载，
     * 清空监听后销毁WebView。
     */
    @Override
    public void onDestroy() {
        L.i("onDestroy()");
        webView.clearHistory();
        // Detach first, because a WebView should leave the view hierarchy before destroy() is
        // called.
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        // Loading a blank page and stopping, while the view is still alive, halts the board's
        // scripts and loading before teardown.
        webView.loadUrl("about:blank");
        webView.stopLoading();
        // Dropping the clients stops callbacks from reaching these anonymous clients during and
        // after destruction.
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.destroyDrawingCache();
        webView.destroy();
    }

    @Override
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public void post(Runnable r) {
       // Queues r on the view's UI-thread message queue; WebView methods such as
       // evaluateJavascript must run on that thread.
       webView.post(r);
    }

    @Override
    public void executeJS(final String script, final InvokeAPIResultListener listener) {
        L.i("Js script："+script);
        // Empty or null scripts are dropped silently, so the listener is never called for them.
        if (TextUtils.isEmpty(script)) {
            return;
        }
        // evaluateJavascript is asynchronous: value arrives later on the UI thread as the script's
        // result encoded as JSON, for example the text null when the script returns nothing.
        webView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                L.i("onReceiveValue："+value);
                // The listener is optional; WebAppInterface passes null for its fire-and-forget
                // callbacks.
                if(listener != null){
                    listener.onAPIResult(value);
                }
            }
        });
    }
}
